/*
 * Turns the donor registration form's state holders into a local profile and an upload payload,
 * stores the profile on the device, then sends the payload through the repository. The caller
 * builds it with the current form states and calls save from a coroutine. Progress and errors are
 * written back through busy and message, and onSaved receives the repository's receipt.
 */
package com.example.onehealth.blood

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.example.onehealth.auth.RegistrationRules
import com.example.onehealth.profile.MembershipStore
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * weightKg and age arrive as plain values worked out beforehand, while every other field is a
 * state holder read when save runs.
 */
internal class DonorRegistrationSaveAction(
    private val weightKg: Double?,
    private val age: Int?,
    private val context: Context,
    private val repo: BloodRepository,
    private val onSaved: (JSONObject, Boolean) -> Unit,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val name: MutableState<String>,
    private val dob: MutableLongState,
    private val gender: MutableState<String>,
    private val weightUnit: MutableState<String>,
    private val health: MutableState<String>,
    private val medication: MutableState<String>,
    private val eligibleSelf: MutableState<Boolean>,
    private val donationType: MutableState<String>,
    private val availability: MutableState<String>,
    private val region: MutableState<String>,
    private val town: MutableState<String>,
    private val radius: MutableState<String>,
    private val urgent: MutableState<Boolean>,
    private val phone: MutableState<String>,
    private val alternate: MutableState<String>,
    private val notes: MutableState<String>,
    private val qAge: MutableState<Boolean>,
    private val qWeight: MutableState<Boolean>,
    private val qWell: MutableState<Boolean>,
    private val qFever: MutableState<Boolean>,
    private val qRecent: MutableState<Boolean>,
    private val qProcedure: MutableState<Boolean>,
    private val qPregnancy: MutableState<Boolean>,
    private val group: MutableState<String>,
    private val lastDonation: MutableLongState
) {
    suspend fun save() {
        // Raising busy and clearing message first removes any error left from an earlier attempt
        // before work starts.
        busy.value = true
        message.value = ""
        try {
            // radiusKm keeps the text before the first space as an integer, so "25 km" gives 25,
            // while a blank or non-numeric choice falls back to 10. A null weight is stored as
            // 0.0.
            val profile = JSONObject()
                .put("registrationDate", System.currentTimeMillis())
                .put("name", name.value.trim())
                .put("dob", dob.longValue)
                .put("gender", gender.value)
                .put("weight", weightKg ?: 0.0)
                .put("weightUnit", weightUnit.value)
                .put("healthStatus", health.value)
                .put("medication", medication.value)
                .put("selfEligible", eligibleSelf.value)
                .put("donationType", donationType.value)
                .put("availability", availability.value)
                .put("region", region.value)
                .put("township", town.value)
                .put("radiusKm", radius.value.substringBefore(" ").toIntOrNull() ?: 10)
                .put("urgentNotifications", urgent.value)
                .put("phone", RegistrationRules.normalizePhone(phone.value))
                .put("alternateContact", alternate.value.trim())
                .put("notes", notes.value.trim())
                .put(
                    "checklist",
                    JSONObject()
                        .put("age", qAge.value)
                        .put("weight", qWeight.value)
                        .put("well", qWell.value)
                        .put("fever", qFever.value)
                        .put("recentDonation", qRecent.value)
                        .put("procedure", qProcedure.value)
                        .put("pregnancy", qPregnancy.value)
                )
            // The displayed group may use the Unicode minus sign; the stored form uses an ASCII hyphen.
            val payload = JSONObject()
                .put("version", 0)
                .put("bloodGroup", group.value.replace('\u2212', '-'))
                .put("age", age ?: 0)
                .put("weightKg", weightKg ?: 0.0)
                .put("weightUnit", weightUnit.value)
                .put("available", availability.value.isNotBlank())
                .put("lastDonation", lastDonation.longValue)
                .put("consent", true)
                .put("profile", profile)
            // The profile is marked active and Pending Sync with nextEligible 0, and it gets the
            // device's local donor id from MembershipStore.
            profile
                .put("active", true)
                .put("status", "Pending Sync")
                .put("bloodGroup", group.value.replace('\u2212', '-'))
                .put("lastDonation", lastDonation.longValue)
                .put("nextEligible", 0L)
                .put("donorId", MembershipStore.localDonorId(context))

            // commit writes synchronously and returns false on failure, so the local copy exists
            // before the repository is called. A failed write stops the save here. blood_group
            // keeps the displayed form, minus sign included.
            if (!MembershipStore.local(context).edit()
                    .putString("donor_profile", profile.toString())
                    .putString("blood_group", group.value)
                    .commit()) {
                throw IllegalStateException("Could not save donor profile on this device.")
            }

            // A synced receipt has no "_queued" and is reported as saved, as bloodDonorSave does.
            val saved = repo.saveProfile(payload)
            // The receipt is flagged registered, and the second argument is true only when the
            // repository marked it "_queued".
            onSaved(
                saved.put("registered", true),
                saved.optBoolean("_queued")
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine actually stops instead of showing up as a
            // form error.
            throw e
        } catch (e: Exception) {
            // Any other failure, including the local write and repository errors, is turned into a
            // message by bloodError.
            message.value = e.bloodError()
        } finally {
            // busy is cleared on every path, cancellation included, so the form does not stay
            // locked.
            busy.value = false
        }
    }
}
