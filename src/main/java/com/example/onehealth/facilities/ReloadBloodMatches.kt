/*
 * Fetches the blood-match list and stores its items array as JSON text in matches. The reporting
 * variant turns failures other than cancellation into message text.
 */
package com.example.onehealth.facilities

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun reloadBloodMatchesReporting(
    repository: ServiceRepository,
    matches: MutableState<String>,
    message: MutableState<String>
) {
    try {
        reloadBloodMatches(repository, matches)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops normally instead of showing an error.
        throw error
    } catch (error: Exception) {
        message.value = error.message.orEmpty()
    }
}

/** Loads the member's blood matches into matches (the items as JSON text). */
internal suspend fun reloadBloodMatches(repository: ServiceRepository, matches: MutableState<String>) {
    matches.value = repository.call("/api/care/blood-matches").getJSONArray("items").toString()
}
