package com.example.onehealth.blood

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.onehealth.facilities.CareDirectory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun exportDonationCertificatePdf(
    language: String,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    context: Context,
    certificate: DonationCertificateData,
    uri: Uri
) {
    busy.value = true
    message.value = ""
    try {
        // The PDF write runs on the IO dispatcher, off the caller's thread.
        withContext(Dispatchers.IO) { writeCertificatePdf(context, certificate, uri) }
        message.value = if (language == "my") "လက်မှတ် PDF ကို သိမ်းပြီးပါပြီ။" else "Certificate PDF saved."
    } catch (error: CancellationException) {
        // Must precede the generic catch, because CancellationException is also an Exception and
        // would otherwise be swallowed and shown as a failed save.
        throw error
    } catch (_: Exception) {
        message.value = if (language == "my") "လက်မှတ် PDF ကို သိမ်း၍ မရပါ။ ပြန်ကြိုးစားပါ။" else "Could not save the certificate PDF. Please try again."
    } finally {
        busy.value = false
    }
}

private suspend fun saveWalkInDonation(
    repo: BloodRepository,
    hospitalName: String,
    directory: CareDirectory,
    onSaved: () -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    hospital: MutableState<String>,
    region: MutableState<String>,
    type: MutableState<String>,
    occasion: MutableState<String>,
    notes: MutableState<String>
) {
    busy.value = true
    message.value = ""
    try {
        val payload = JSONObject()
            .put("hospitalName", hospitalName)
            .put("hospitalCode", if (hospital.value == "Hospital not listed") "" else directory.hospitalCode(region.value, hospital.value))
            .put("donationType", type.value)
            .put("occasion", occasion.value)
            .put("notes", notes.value.trim())
        val result = repo.saveWalkIn(payload)
        // "_queued" true means the walk-in was kept on the device for later sync.
        message.value = if (result.optBoolean("_queued")) {
            "Saved on device / Pending Sync"
        } else {
            "Walk-in donation submitted for hospital verification."
        }
        // Runs only after saveWalkIn returns, never when it throws.
        onSaved()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        message.value = bloodError(error)
    } finally {
        busy.value = false
    }
}
