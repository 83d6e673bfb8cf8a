/*
 * Runs the transport request actions: a provider search that fills a JSON list of centres, a draft
 * save that queues the form for background sync, and a send that queues the form and then polls
 * the upload. The caller passes in Compose MutableState holders that all of them share. Each
 * coroutine clears message and pending and sets busy at the start, then clears busy on every exit
 * path so the buttons reflect progress. Saving and sending run validation first, and they store or
 * queue nothing if it fails. payload() turns the form fields into the JSON object that is queued.
 */
package com.example.onehealth.facilities

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.example.onehealth.R
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.requests.MyRequestsOfflineStore
import java.util.Locale
import java.util.UUID
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun TransportActions(scope: CoroutineScope, repository: ServiceRepository, editable: Boolean, branch: MutableState<String>, nearest: MutableState<Boolean>, pending: MutableState<Boolean>, patient: MutableState<String>, phone: MutableState<String>, pickup: MutableState<String>, destination: MutableState<String>, priority: MutableState<String>, scheduledAt: MutableState<String>, purpose: MutableState<String>, mobility: MutableState<String>, level: MutableState<String>, oxygen: MutableState<Boolean>, escort: MutableState<Boolean>, receiver: MutableState<String>, accepted: MutableState<Boolean>, clientId: MutableState<String>, notes: MutableState<String>, submitted: MutableState<Boolean>, tab: MutableState<Int>, initialRequestId: String?, requestStore: MyRequestsOfflineStore, busy: MutableState<Boolean>, position: MutableState<android.location.Location?>, branches: MutableState<String>, message: MutableState<String?>, trips: MutableState<JSONArray>, offline: MutableState<Boolean>) {
    TransportAction({ launchSearch(scope, repository, busy, position, branches, message) }, Modifier, editable, Icons.Outlined.Search) { UiText("Find transport request centres") }
    // branches holds JSON array text and is parsed again on every recomposition, so malformed text
    // throws JSONException while composing.
    val list = JSONArray(branches.value)
    for (i in 0 until list.length()) {
        val b = list.getJSONObject(i)
        TransportAction({
            // Picking a centre turns nearest off, and turning nearest on clears branch, so only
            // one of the two choices is in effect at a time.
            branch.value = b.getString("id")
            nearest.value = false
        }, Modifier.fillMaxWidth(), editable) {
            // The selected centre gets a check mark prefix, and the distance is formatted with
            // Locale.US to one decimal place, so 2.345 shows as "2.3 km". optDouble yields NaN
            // when the field is missing, which prints as "NaN km".
            UiText((if (branch.value == b.getString("id")) "\u2713 " else "") + b.optString("name") + " \u00b7 " + String.format(Locale.US, "%.1f km", b.optDouble("distanceKm")), translate = false)
        }
        UiText(b.optString("address"), translate = false)
    }
    // Clearing branch here means payload() later writes no facilityId, because a blank branch
    // becomes null.
    TransportToggle("Choose nearest verified provider when syncing", nearest.value, editable, Icons.Outlined.NearMe) { nearest.value = it; branch.value = "" }
    TransportAction({ scope.launch { saveDraft(repository, busy, pending, position, patient, phone, pickup, destination, branch, nearest, priority, scheduledAt, purpose, mobility, level, oxygen, escort, receiver, accepted, clientId, notes, message) } }, Modifier, editable, Icons.Outlined.Save) { UiText("Save transport request") }
    // Unlike the other actions, this button's enabled state depends only on busy, not on editable.
    TransportAction({ scope.launch { sync(repository, busy, pending, position, patient, phone, pickup, destination, branch, nearest, priority, scheduledAt, purpose, mobility, level, oxygen, escort, receiver, accepted, clientId, notes, message, submitted, tab, initialRequestId, requestStore, trips, offline) } }, Modifier, !busy.value, Icons.Outlined.Send, true) {
        UiText("Send transport request")
        pending.value.let { isPending ->
            if (isPending) {
                // pending is set by saveDraft and reset at the start of each save or send, so the
                // notice and spinner show only after a successful draft save.
                Text("Keep the app open while one transfer is in progress.")
                CircularProgressIndicator()
            }
        }
    }
}

private fun launchSearch(scope: CoroutineScope, repository: ServiceRepository, busy: MutableState<Boolean>, position: MutableState<android.location.Location?>, branches: MutableState<String>, message: MutableState<String?>) {
    scope.launch {
        busy.value = true
        message.value = null
        // The resolved location is written back to position, so later saves and sends build their
        // payload from it.
        val current = repository.locationForAction(position.value)
        position.value = current
        // Any failure becomes an empty array plus an error message, so the list simply renders no
        // centres. The result is stored as text.
        branches.value = runCatching { repository.providers(ServiceKinds.TRANSPORTATION, current) }.getOrElse {
            message.value = it.message ?: "Could not load transport providers."
            JSONArray()
        }.toString()
        busy.value = false
    }
}

private suspend fun saveDraft(repository: ServiceRepository, busy: MutableState<Boolean>, pending: MutableState<Boolean>, position: MutableState<android.location.Location?>, patient: MutableState<String>, phone: MutableState<String>, pickup: MutableState<String>, destination: MutableState<String>, branch: MutableState<String>, nearest: MutableState<Boolean>, priority: MutableState<String>, scheduledAt: MutableState<String>, purpose: MutableState<String>, mobility: MutableState<String>, level: MutableState<String>, oxygen: MutableState<Boolean>, escort: MutableState<Boolean>, receiver: MutableState<String>, accepted: MutableState<Boolean>, clientId: MutableState<String>, notes: MutableState<String>, message: MutableState<String?>) {
    busy.value = true
    message.value = null
    pending.value = false
    // A non-null result is the error text to show, and the draft is then not saved.
    val v = validation(patient.value, phone.value, pickup.value, scheduledAt.value, destination.value, location = position.value)
    if (v != null) {
        message.value = v
        busy.value = false
        return
    }
    // The current clientId is passed along, and the returned id is kept, so a later send reuses
    // this queued item instead of queuing a new one.
    clientId.value = repository.saveDraft(payload(clientId.value, patient.value, phone.value, pickup.value, destination.value, branch.value, priority.value, scheduledAt.value, purpose.value, mobility.value, level.value, oxygen.value, escort.value, receiver.value, accepted.value, notes.value, repository.locationForAction(position.value)), clientId.value)
    // This asks the sync scheduler to process the saved item right away, keyed by type and id.
    SyncScheduler.enqueueNow(repository.app, SyncItem.TYPE_TRANSPORT_REQUEST, clientId.value)
    message.value = repository.app.getString(R.string.my_requests_saved_offline)
    pending.value = true
    busy.value = false
}

private suspend fun sync(repository: ServiceRepository, busy: MutableState<Boolean>, pending: MutableState<Boolean>, position: MutableState<android.location.Location?>, patient: MutableState<String>, phone: MutableState<String>, pickup: MutableState<String>, destination: MutableState<String>, branch: MutableState<String>, nearest: MutableState<Boolean>, priority: MutableState<String>, scheduledAt: MutableState<String>, purpose: MutableState<String>, mobility: MutableState<String>, level: MutableState<String>, oxygen: MutableState<Boolean>, escort: MutableState<Boolean>, receiver: MutableState<String>, accepted: MutableState<Boolean>, clientId: MutableState<String>, notes: MutableState<String>, message: MutableState<String?>, submitted: MutableState<Boolean>, tab: MutableState<Int>, initialRequestId: String?, requestStore: MyRequestsOfflineStore, trips: MutableState<JSONArray>, offline: MutableState<Boolean>) {
    busy.value = true
    message.value = null
    pending.value = false
    val v = validation(patient.value, phone.value, pickup.value, scheduledAt.value, destination.value, location = position.value)
    if (v != null) {
        message.value = v
        busy.value = false
        return
    }
    // A non-blank clientId, left by an earlier draft save or an unfinished send, is reused as is.
    // In that case the current form values are not serialized again.
    val queuedId = clientId.value.ifBlank {
        repository.queuePayload(SyncItem.TYPE_TRANSPORT_REQUEST, payload(clientId.value, patient.value, phone.value, pickup.value, destination.value, branch.value, priority.value, scheduledAt.value, purpose.value, mobility.value, level.value, oxygen.value, escort.value, receiver.value, accepted.value, notes.value, repository.locationForAction(position.value)))
    }
    clientId.value = queuedId
    SyncScheduler.enqueueNow(repository.app, SyncItem.TYPE_TRANSPORT_REQUEST, queuedId)
    message.value = repository.app.getString(R.string.my_requests_syncing)
    // Retry the upload with a growing delay before falling back to the offline tab.
    repeat(15) { attempt ->
        var finished = false
        // Both flags are reset on each attempt. uploaded decides whether the trip list is
        // refreshed.
        var uploaded = false
        // The pending item is looked up again on every attempt, so any change made by the
        // background sync is picked up.
        repository.uploadSyncItem(repository.pendingItem(queuedId)).fold({ localId, body ->
            submitted.value = true
            message.value = ServiceText.summaryAndReference(repository.app, body, localId)
            // The result goes into the local request store only when the screen was not opened for
            // an existing request.
            if (initialRequestId == null) requestStore.upsert(localId, ServiceKinds.TRANSPORTATION, body)
            // Clearing clientId makes the next send queue a fresh payload instead of resubmitting
            // this one.
            clientId.value = ""
            uploaded = true
            finished = true
        }, { _, error ->
            message.value = error
            finished = true
        })
        // Both fold callbacks set finished, so another attempt happens only when fold invokes
        // neither of them.
        if (finished) {
            // A failed refresh is swallowed by runCatching, and trips keeps its previous value.
            if (uploaded) runCatching { trips.value = JSONArray(repository.myTransportRequests()) }
            busy.value = false
            return
        }
        // The delay grows by one second per attempt, from 1 s up to 15 s, which adds up to at most
        // 120 s of waiting across the 15 attempts.
        delay((attempt + 1).seconds)
    }
    // Once the attempts run out, the item stays queued for background sync. The screen is marked
    // offline and switches to tab index 2.
    offline.value = true
    message.value = Strings.get(R.string.error_sync_slow)
    tab.value = 2
    busy.value = false
}

private fun payload(clientId: String, patient: String, phone: String, pickup: String, destination: String, branch: String, priority: String, scheduledAt: String, purpose: String, mobility: String, level: String, oxygen: Boolean, escort: Boolean, receiver: String, accepted: Boolean, notes: String, location: android.location.Location?) =
    JSONObject().apply {
        // A blank clientId gets a fresh random UUID here. On the send path, the queued id comes
        // back from queuePayload rather than from this field.
        put("clientId", clientId.ifBlank { UUID.randomUUID().toString() })
        // Free-text fields are trimmed, but priority and level are copied exactly as they are.
        put("patientName", patient.trim())
        put("phoneNumber", phone.trim())
        put("pickupAddress", pickup.trim())
        put("dropoffAddress", destination.trim())
        // Blank optional values become null, and putting null into a JSONObject removes the key,
        // so those fields are left out of the payload.
        put("facilityId", branch.ifBlank { null })
        put("priority", priority)
        put("requestedAt", scheduledAt.ifBlank { null })
        put("transferPurpose", purpose.trim())
        put("mobilityStatus", mobility.trim())
        put("medicalAttentionLevel", level)
        put("oxygenRequired", oxygen)
        put("escortRequired", escort)
        put("expectedLifeSupportDeviceId", receiver.ifBlank { null })
        put("scheduledResourceAccepted", accepted)
        put("notes", notes.ifBlank { null })
        // Pickup coordinates are added only when a location was resolved. Without one, both keys
        // are absent.
        if (location != null) {
            put("pickupLatitude", location.latitude)
            put("pickupLongitude", location.longitude)
        }
    }
