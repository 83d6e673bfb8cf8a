/*
 * Accepts one blood match by sending its id and version to the service, then reloads the shared
 * matches list. Failures other than cancellation become the text of message.
 */
package com.example.onehealth.facilities

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun acceptBloodMatch(
    repository: ServiceRepository,
    item: JSONObject,
    matches: MutableState<String>,
    message: MutableState<String>
) {
    try {
        // item must hold id and version; org.json's getString and getInt throw if either is
        // missing, and that error ends up in message.
        repository.call("/api/care/blood-matches/${item.getString("id")}/accept",
            JSONObject().put("version", item.getInt("version")))
        reloadBloodMatches(repository, matches)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        message.value = error.message.orEmpty()
    }
}
