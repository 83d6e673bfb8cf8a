/*
 * Reports a donation as completed at the device's current location, stores the server reply as the
 * new request data and shows a localized popup and status message. The busy flag spans the whole
 * call and is cleared in finally on every path.
 */
package com.example.onehealth.blood

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.onehealth.core.location.CareLocation

import java.util.concurrent.CancellationException

import org.json.JSONObject

suspend fun completeDonation(
    currentLocation: suspend (Context) -> CareLocation,
    context: Context,
    repo: BloodRepository,
    language: String,
    busy: MutableState<Boolean>,
    selected: MutableState<String>,
    data: MutableState<String>,
    completionSuccess: MutableState<Boolean>,
    completionPopup: MutableState<String>,
    message: MutableState<String>
) {
    busy.value = true
    try {
        val location = currentLocation(context)
        // The version is parsed from data.value before the call, so JSON that is malformed or
        // lacks an integer version fails here and ends in the error popup.
        val response = repo.reportDonation(
            selected.value,
            JSONObject(data.value).getInt("version"),
            location.lat,
            location.lng,
            location.accuracyMeters
        )
        data.value = response.toString()
        completionSuccess.value = true
        completionPopup.value = if (language == "my") {
            "လက်ရှိတည်နေရာသည် ဆေးရုံမှ ၅၀၀ မီတာအတွင်း ဖြစ်ကြောင်း အတည်ပြုပြီးပါပြီ။ လှူဒါန်းပြီးကြောင်း Requester ထံ အတည်ပြုရန် ပို့ထားပါသည်။"
        } else {
            "Donation location verified within 500 m. Your completion has been sent to the requester for confirmation."
        }
        message.value = if (language == "my") "Requester အတည်ပြုချက်ကို စောင့်နေပါသည်။" else "Waiting for requester confirmation."
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (cause: Exception) {
        completionSuccess.value = false
        // The exception's own non-blank message wins, with bloodError as the fallback, and the
        // result is localized for the chosen language.
        completionPopup.value = localizedDonationMessage(cause.message?.takeIf { it.isNotBlank() } ?: bloodError(cause), language)
    } finally {
        busy.value = false
    }
}
