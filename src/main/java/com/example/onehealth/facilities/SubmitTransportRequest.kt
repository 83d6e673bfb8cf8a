/*
 * Submits a transport request built from the form states, then reloads the trip list. The request
 * JSON is kept as a string in pending, so the submit call and any retry read the same serialized
 * payload. On success it shows the queue status label, marks the request submitted, switches tab
 * to "trips" and then runs refresh. Cancellation is always rethrown. busy is true while this runs
 * and is reset in finally.
 */
package com.example.onehealth.facilities

import androidx.compose.runtime.MutableState
import com.example.onehealth.core.location.CareLocation
import com.example.onehealth.core.sync.QueueStatus
import com.example.onehealth.requests.MyRequestsOfflineStore
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun submitTransportRequest(
    repository: ServiceRepository,
    busy: MutableState<Boolean>,
    pending: MutableState<String>,
    position: MutableState<CareLocation?>,
    patient: MutableState<String>,
    phone: MutableState<String>,
    pickup: MutableState<String>,
    destination: MutableState<String>,
    branch: MutableState<String>,
    nearest: MutableState<Boolean>,
    priority: MutableState<String>,
    scheduledAt: MutableState<Long>,
    purpose: MutableState<String>,
    mobility: MutableState<String>,
    level: MutableState<String>,
    oxygen: MutableState<Boolean>,
    escort: MutableState<Boolean>,
    receiver: MutableState<String>,
    accepted: MutableState<Boolean>,
    clientId: MutableState<String>,
    notes: MutableState<String>,
    message: MutableState<String>,
    submitted: MutableState<Boolean>,
    tab: MutableState<String>,
    initialRequestId: String?,
    requestStore: MyRequestsOfflineStore,
    trips: MutableState<String>,
    offline: MutableState<Boolean>
) {
    busy.value = true
    try {
        // Build the payload only once so a retry resubmits the same request
        if (pending.value.isBlank()) {
            pending.value = payload(
                pending,
                position,
                patient,
                phone,
                pickup,
                destination,
                branch,
                nearest,
                priority,
                scheduledAt,
                purpose,
                mobility,
                level,
                oxygen,
                escort,
                receiver,
                accepted,
                clientId,
                notes
            ).toString()
        }
        // Parses the stored string back into a JSONObject, so the request sent always matches what
        // pending holds.
        val result = repository.submit(JSONObject(pending.value))
        message.value = QueueStatus.label(result.status)
        submitted.value = true
        // Clearing pending only after a successful submit means the next submission builds a new
        // payload from the current form.
        pending.value = ""
        tab.value = "trips"
        // A failed refresh after a successful submit only sets offline. The success message and
        // the tab switch stay in place, so the user still sees that the request was accepted.
        try {
            refresh(initialRequestId, requestStore, repository, trips, offline)
        } catch (e: CancellationException) {
            throw e
        } catch (followUpFailure: Exception) {
            offline.value = true
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // pending stays filled here, so retrying resends the same payload. Unlike
        // refreshTripsOrReportError, a submit failure does not set offline.
        message.value = e.message ?: ""
    } finally {
        busy.value = false
    }
}
