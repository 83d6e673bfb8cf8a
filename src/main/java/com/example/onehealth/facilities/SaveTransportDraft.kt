/*
 * Saves the transport request form, held as separate Compose states, as a draft through the
 * repository without submitting it. All states are passed through payload to build what saveDraft
 * receives. Only a successful save resets clientId and pending, and a failure's text lands in
 * message instead. busy is raised for the call and lowered in finally.
 */
package com.example.onehealth.facilities

import androidx.compose.runtime.MutableState
import com.example.onehealth.core.location.CareLocation
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun saveTransportDraft(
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
    message: MutableState<String>
) {
    busy.value = true
    try {
        repository.saveDraft(
            payload(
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
            )
        )
        // The new random id is generated only after saveDraft returns, so a failed save leaves the
        // previous id in place.
        clientId.value = UUID.randomUUID().toString()
        pending.value = ""
        message.value = "Saved draft. It has not been submitted."
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        message.value = error.message.orEmpty()
    } finally {
        busy.value = false
    }
}
