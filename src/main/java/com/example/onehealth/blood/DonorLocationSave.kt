/*
 * Saves the device's current location to the repository for donor matching, then reloads the donor
 * profile through loadBloodDonor so the passed states reflect the stored record. The busy flag
 * brackets the whole sequence, and message ends with either a success notice or a retry hint.
 */
package com.example.onehealth.blood

import android.content.Context
import com.example.onehealth.core.location.SharedLocationService
import java.util.concurrent.CancellationException

/**
 * States are forwarded positionally to loadBloodDonor, so their order must match its parameters.
 */
internal suspend fun donorLocationSave(
    context: Context,
    repository: BloodRepository,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    data: androidx.compose.runtime.MutableState<String>,
    loaded: androidx.compose.runtime.MutableState<Boolean>,
    group: androidx.compose.runtime.MutableState<String>,
    age: androidx.compose.runtime.MutableState<String>,
    weightUnit: androidx.compose.runtime.MutableState<String>,
    weight: androidx.compose.runtime.MutableState<String>,
    available: androidx.compose.runtime.MutableState<Boolean>,
    consent: androidx.compose.runtime.MutableState<Boolean>,
    lastDonation: androidx.compose.runtime.MutableLongState,
    donationType: androidx.compose.runtime.MutableState<String>,
    identity: androidx.compose.runtime.MutableState<String>,
    message: androidx.compose.runtime.MutableState<String>,
) {
    busy.value = true
    try {
        val point = SharedLocationService.current(context)
        repository.location(point.lat, point.lng)
        // The reload runs only after the save succeeds; a failed lookup or save skips it.
        loadBloodDonor(repository, context, busy, data, loaded, group, age, weightUnit, weight, available, consent, lastDonation, donationType, identity, message)
        // Set after the reload, so this text is what remains even if loadBloodDonor writes message.
        message.value = "Location saved for matching. Requesters only see approximate distance."
    } catch (e: CancellationException) {
        // Cancellation must propagate; only other failures show the retry message.
        throw e
    } catch (_: Exception) {
        // Failures from the lookup, the save or the reload all land here, so this text can appear
        // even when the location was stored.
        message.value = "Location could not be obtained. Check permission and retry."
    } finally {
        // Cleared on every outcome, including cancellation.
        busy.value = false
    }
}
