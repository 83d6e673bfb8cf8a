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
        // Rethrown so cancellation propagates rather than being shown to the user.
        throw error
    } catch (error: Exception) {
        // Other failures become the message text, or empty text if none.
        message.value = error.message.orEmpty()
    }
}
