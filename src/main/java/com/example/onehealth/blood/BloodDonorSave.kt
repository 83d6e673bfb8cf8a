/*
 * Validates the donor form, saves it through the repository and copies the profile into the
 * membership store's local preferences. Invalid input returns before busy is set, and once busy is
 * set it is cleared on every exit. The response's _queued flag sets the pending state, decides
 * whether data is replaced and picks the message shown.
 */
package com.example.onehealth.blood

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.onehealth.profile.MembershipStore

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun bloodDonorSave(
    p: JSONObject,
    repository: BloodRepository,
    context: Context,
    age: MutableState<String>,
    weight: MutableState<String>,
    weightUnit: MutableState<String>,
    group: MutableState<String>,
    consent: MutableState<Boolean>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    available: MutableState<Boolean>,
    lastDonation: MutableLongState,
    pendingRegistration: MutableState<Boolean>,
    donationType: MutableState<String>,
    data: MutableState<String>,
    editing: MutableState<Boolean>,
) {
    val parsedAge = age.value.toIntOrNull()
    val weightKg = donorWeightKg(weight.value, weightUnit.value)
    // Age must parse and fall within 18..120, the weight converted to kilograms must fall within
    // 40.0..250.0, a group must be chosen and consent given; for example, age 17 or 39.5 kg fails
    // here and leaves busy untouched.
    if (parsedAge == null || parsedAge !in 18..120 || group.value.isBlank() || weightKg == null || weightKg !in 40.0..250.0 || !consent.value) {
        message.value = "Check the required details, weight and consent."
        return
    }

    busy.value = true
    try {
        // The version comes from p, and optInt gives 0 when it is missing; the minus-sign
        // character in the group becomes an ASCII hyphen, so O− is sent as O-.
        val body = JSONObject()
            .put("version", p.optInt("version"))
            .put("bloodGroup", group.value.replace('−', '-'))
            .put("age", parsedAge)
            .put("weightKg", weightKg)
            .put("weightUnit", weightUnit.value)
            .put("available", available.value)
            .put("lastDonation", lastDonation.longValue)
            .put("consent", consent.value)
        val saved = repository.saveProfile(body)
        // A true _queued flag marks the save as held on the device, and a missing flag reads as
        // false.
        pendingRegistration.value = saved.optBoolean("_queued")

        // Mirror the donor profile locally so membership can be synced later
        val donor =
            MembershipStore.donor(context)
                .put("active", true)
                .put("donationType", donationType.value)
                .put("programStatus", "Active")
                .put("available", available.value)
                .put("availability", if (available.value) "Available to contact" else "Not currently available")
                .put("weight", weightKg)
                .put("weightUnit", weightUnit.value)
        // membershipDirty marks the copied donor profile for a later membership sync, and apply
        // writes it asynchronously.
        MembershipStore.local(context)
            .edit()
            .putString("donor_profile", donor.toString())
            .putBoolean("membershipDirty", true)
            .apply()

        // While the save is queued, data keeps its previous value.
        if (!pendingRegistration.value) data.value = saved.toString()
        editing.value = false
        message.value = if (pendingRegistration.value) "Saved on device / Pending Sync" else "Donor profile saved. Matching becomes active when availability and current location are ready."
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, rather than showing up as an error
        // message.
        throw cancelled
    } catch (e: Exception) {
        message.value = bloodError(e)
    } finally {
        busy.value = false
    }
}
