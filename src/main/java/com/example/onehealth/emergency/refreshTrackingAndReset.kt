/*
 * Refreshes the tracked emergency request under a busy flag and turns a client id into the server
 * id. The member's request list is fetched and merged into the offline store first. Then the
 * matching request's detail is fetched, stored and shown. On any failure, the stored detail for
 * the id, if there is one, is shown with the error text.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState
import com.example.onehealth.facilities.ServiceRepository
import com.example.onehealth.requests.MyRequestsOfflineStore
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun refreshTrackingAndReset(
    busy: MutableState<Boolean>,
    requestStore: MyRequestsOfflineStore,
    repository: ServiceRepository,
    language: String,
    currentRequestId: MutableState<String?>,
    tracking: MutableState<JSONObject?>,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        refreshTracking(
            requestStore = requestStore,
            repository = repository,
            language = language,
            currentRequestId = currentRequestId,
            tracking = tracking,
            message = message,
        )
    } finally {
        busy.value = false
    }
}

/**
 * Reads the request from the server and keeps a copy for offline reading. The id may still be the
 * queue's client id: the member's list names the server id once the queue has sent the request.
 * Offline, the kept copy is shown (marked _offline).
 */
private suspend fun refreshTracking(
    requestStore: MyRequestsOfflineStore,
    repository: ServiceRepository,
    language: String,
    currentRequestId: MutableState<String?>,
    tracking: MutableState<JSONObject?>,
    message: MutableState<String>,
) {
    // With no current request there is nothing to refresh, though the caller still toggles busy
    // around this return.
    val id = currentRequestId.value ?: return
    try {
        val mine = repository.emergencyRequests().optJSONArray("items") ?: JSONArray()
        requestStore.mergeList("emergencySubmitted", mine, "emergency")
        val found = (0 until mine.length()).mapNotNull { mine.optJSONObject(it) }
            .find { it.optString("id") == id || it.optString("client_id") == id }
        if (found == null) {
            message.value = if (language == "my") "တောင်းဆိုမှုကို ပို့ရန် စောင့်နေသည်။" else "Waiting to send the request."
            return
        }
        // Swaps a client id for the server id so later refreshes look up the server id directly.
        currentRequestId.value = found.getString("id")
        val fresh = repository.emergencyRequest(found.getString("id"))
        requestStore.putDetail("emergency", fresh)
        tracking.value = fresh
        message.value = ""
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of falling back to the kept
        // copy.
        throw e
    } catch (e: Exception) {
        // Uses the id read at the start, which may still be the client id if the failure came
        // after the swap above.
        val kept = requestStore.detail("emergency", id)
        if (kept != null) tracking.value = kept
        message.value = e.message.orEmpty()
    }
}
