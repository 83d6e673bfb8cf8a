package com.example.onehealth.emergency

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.onehealth.core.location.SavedLocation
import com.example.onehealth.core.sync.RequestQueue
import java.util.UUID

private suspend fun saveEmergencyRequest(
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
        // The same id goes into the body and to the queue, tying both to one draft.
        val draftId = UUID.randomUUID().toString()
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
        // Queued with priority rather than sent, so success means only stored locally, as the
        // message says.
        queue.enqueue("Emergency", "/api/emergency/requests", body, draftId, priority = true)
        message.value = "Emergency request saved on this device."
    } catch (e: Exception) {
        // Failures show the exception's message, empty when it has none.
        message.value = e.message.orEmpty()
    } finally {
        // Cleared whether enqueue succeeds or throws.
        busy.value = false
    }
}
