/*
 * Reloads the member's care requests and reports the outcome in message; reloadRequests is also
 * called by the submit flow after a synced request.
 */
package com.example.onehealth.facilities

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.CancellationException

internal suspend fun refreshUserCareRequests(repository: ServiceRepository, requests: MutableState<String>, message: MutableState<String>) {
    try {
        // A scratch state captures only the offline note, so the message reads either that note or
        // "Status refreshed".
        val reloadMessage = mutableStateOf("")
        reloadRequests(repository, requests, reloadMessage)
        message.value = reloadMessage.value.ifEmpty { "Status refreshed" }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        message.value = error.message ?: ""
    }
}

/** Loads the member's care requests of every service into requests (the items as JSON text). */
internal suspend fun reloadRequests(repository: ServiceRepository, requests: MutableState<String>, message: MutableState<String>) {
    val data = repository.requests()
    requests.value = data.getJSONArray("items").toString()
    // The message is left untouched when online, so callers keep their own text.
    if (data.optBoolean("_offline")) message.value = "Offline / Waiting for connection"
}
