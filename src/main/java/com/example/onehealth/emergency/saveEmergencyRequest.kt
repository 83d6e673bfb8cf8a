/*
 * Builds an emergency request body from form state and adds it to the local request queue rather
 * than posting it. A fresh random draft id goes into the body as clientDraftId and is also passed
 * to the queue. Busy is held for both the build and the enqueue, and any exception becomes the
 * shown message. The private builder maps each form value to a JSON field, with who and what
 * nested under details.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.onehealth.core.location.SavedLocation
import com.example.onehealth.core.sync.RequestQueue
import java.util.UUID
import org.json.JSONObject

/**
 * Each form value is read once at call time, and only busy and message are written.
 */
internal suspend fun saveEmergencyRequest(
    queue: RequestQueue,
    busy: MutableState<Boolean>,
    selectedBranch: MutableState<String?>,
    incident: MutableState<String>,
    providerType: MutableState<String>,
    location: MutableState<SavedLocation?>,
    patientName: MutableState<String>,
    victims: MutableIntState,
    urgency: MutableState<String>,
    contactPhone: MutableState<String>,
    landmark: MutableState<String>,
    note: MutableState<String>,
    shareLiveLocation: MutableState<Boolean>,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        // A new id is made on every call, so saving the same form twice queues two separate
        // requests.
        val draftId = UUID.randomUUID().toString()
        // No field is checked here. A null branch is sent as JSON null, and a null location gives
        // null lat and lng with empty address parts. Free-text fields are trimmed, while incident,
        // provider type and urgency are sent as they are.
        val body = emergencyBody(
            clientDraftId = draftId,
            organisationEid = selectedBranch.value,
            incidentCategory = incident.value,
            selectedProviderType = providerType.value,
            location = location.value,
            patientName = patientName.value,
            victimCount = victims.intValue,
            urgency = urgency.value,
            contactPhone = contactPhone.value,
            landmark = landmark.value,
            note = note.value,
            shareLiveLocation = shareLiveLocation.value,
        )
        // Queued rather than sent (the queue's worker sends it), so success means only stored
        // locally, as the message says.
        queue.enqueue("Emergency", "/api/emergency/requests", body, draftId)
        message.value = "Emergency request saved on this device."
    } catch (e: Exception) {
        // Failures are shown as text and not rethrown, and the form is never cleared here, whether
        // saving succeeds or fails.
        message.value = e.message.orEmpty()
    } finally {
        // Cleared on both the success and failure paths.
        busy.value = false
    }
}

/**
 * The body of POST /api/emergency/requests: where (the location's point and address), who and what in
 * details (read back by the team portal and its alerts as details.incidentType and details.patientName).
 */
private fun emergencyBody(
    clientDraftId: String,
    organisationEid: String?,
    incidentCategory: String,
    selectedProviderType: String,
    location: SavedLocation?,
    patientName: String,
    victimCount: Int,
    urgency: String,
    contactPhone: String,
    landmark: String,
    note: String,
    shareLiveLocation: Boolean,
): JSONObject = JSONObject()
    .put("service", "Emergency")
    .put("clientDraftId", clientDraftId)
    .put("organisationEid", organisationEid ?: JSONObject.NULL)
    .put("providerType", selectedProviderType)
    .put("lat", location?.latitude ?: JSONObject.NULL)
    .put("lng", location?.longitude ?: JSONObject.NULL)
    .put("address", location?.fullAddress.orEmpty())
    .put("township", location?.township.orEmpty())
    .put("city", location?.city.orEmpty())
    .put("contactPhone", contactPhone.trim())
    .put("shareLiveLocation", shareLiveLocation)
    .put(
        "details",
        JSONObject()
            .put("incidentType", incidentCategory)
            .put("patientName", patientName.trim())
            .put("victimCount", victimCount)
            .put("urgency", urgency)
            .put("landmark", landmark.trim())
            .put("note", note.trim()),
    )
