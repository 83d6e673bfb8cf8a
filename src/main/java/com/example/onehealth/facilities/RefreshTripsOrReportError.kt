/*
 * Sets busy for the duration of a refresh of the trips and offline states through refresh,
 * clearing message on success. On failure it records the exception text, or an empty string if
 * there is none, and sets offline.
 */
package com.example.onehealth.facilities

import androidx.compose.runtime.MutableState
import com.example.onehealth.requests.MyRequestsOfflineStore
import java.util.concurrent.CancellationException

internal suspend fun refreshTripsOrReportError(
    repository: ServiceRepository,
    busy: MutableState<Boolean>,
    initialRequestId: String?,
    requestStore: MyRequestsOfflineStore,
    trips: MutableState<String>,
    offline: MutableState<Boolean>,
    message: MutableState<String>
) {
    busy.value = true
    try {
        refresh(initialRequestId, requestStore, repository, trips, offline)
        message.value = ""
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops, while the finally block still
        // clears busy.
        throw e
    } catch (e: Exception) {
        message.value = e.message ?: ""
        offline.value = true
    } finally {
        busy.value = false
    }
}
