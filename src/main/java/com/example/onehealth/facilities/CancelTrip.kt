/*
 * Cancels the selected trip with the version read from the trips JSON, clears the selection, then
 * reloads trips through refresh; busy stays true throughout and failures land in message.
 */
package com.example.onehealth.facilities

import androidx.compose.runtime.MutableState
import com.example.onehealth.requests.MyRequestsOfflineStore
import java.util.concurrent.CancellationException
import org.json.JSONArray

internal suspend fun cancelTrip(
    repository: ServiceRepository,
    busy: MutableState<Boolean>,
    trips: MutableState<String>,
    cancelId: MutableState<String>,
    initialRequestId: String?,
    requestStore: MyRequestsOfflineStore,
    offline: MutableState<Boolean>,
    message: MutableState<String>
) {
    busy.value = true
    try {
        // If no row has a matching id, first throws, and the message is set below.
        val row = (0 until JSONArray(trips.value).length())
            .map { JSONArray(trips.value).getJSONObject(it) }
            .first { it.optString("id") == cancelId.value }
        // A row without a version sends 0.
        repository.cancel(cancelId.value, row.optInt("version"))
        cancelId.value = ""
        refresh(initialRequestId, requestStore, repository, trips, offline)
    } catch (cause: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as an error.
        throw cause
    } catch (error: Exception) {
        message.value = error.message.orEmpty()
    } finally {
        busy.value = false
    }
}
