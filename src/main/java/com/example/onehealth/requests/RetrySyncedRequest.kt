/*
 * Drives a manual retry of one queued request and pushes the outcome into Compose state. The queue
 * is asked to retry the row, the row is read back by its client id, and its status picks the
 * message. After that, the saved, submitted and progress state are all reloaded. When any step
 * throws an Exception, only the fallback message is shown and the saved list reloaded.
 */
package com.example.onehealth.requests

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.example.onehealth.blood.BloodRepository
import com.example.onehealth.core.sync.QueuedRequest
import com.example.onehealth.core.sync.RequestQueue
import com.example.onehealth.facilities.ServiceRepository

import org.json.JSONObject

// Retries one saved request, reports whether it reached the server and reloads the lists.
internal suspend fun retrySyncedRequest(
    queue: RequestQueue,
    row: QueuedRequest,
    language: String,
    savedMessage: MutableState<String>,
    savedRows: MutableState<List<QueuedRequest>>,
    signedIn: Boolean,
    context: Context,
    serviceRepository: ServiceRepository,
    bloodRepository: BloodRepository,
    requestStore: MyRequestsOfflineStore,
    submitted: MutableState<String>,
    emergencySubmitted: MutableState<String>,
    transportationSubmitted: MutableState<String>,
    transportationMessage: MutableState<String>,
    donorOffers: MutableState<String>,
    hospitalBookings: MutableState<String>,
    submittedMessage: MutableState<String>,
    matches: MutableState<String>,
    emergencyMatches: MutableState<String>,
    submittedBusy: MutableState<Boolean>,
    backend: SharedPreferences,
    progressMessage: MutableState<String>,
    progressBusy: MutableState<Boolean>,
    acceptedRequestPopup: MutableState<JSONObject?>,
) {
    // Cleared first so a message from an earlier retry does not stay on screen while the suspend
    // calls run.
    savedMessage.value = ""
    try {
        queue.retry(row.clientRequestId)
        // The row is read back rather than relying on the retry call; a missing row yields null.
        val updated = queue.get(row.clientRequestId)
        // Only the exact status SYNCED counts as sent; any other status or a null row shows the
        // still-saved text.
        val synced = updated?.status == "SYNCED"
        savedMessage.value =
            if (synced) {
                // The language code "my" selects Burmese text; every other code gets English.
                if (language == "my") "တောင်းဆိုမှုကို OneHealth Server သို့ ပေးပို့ပြီးပါပြီ။" else "Request submitted to OneHealth."
            } else {
                if (language == "my") "တောင်းဆိုမှုကို ဖုန်းထဲတွင် ထိန်းသိမ်းထားပြီး Sync ပြန်လုပ်နေပါသည်။" else "Request is still saved on this phone and will retry."
            }
        // Reloaded on both paths so the list shows whatever status the queue now holds.
        refreshSaved(queue, savedRows)
        refreshSubmitted(signedIn, context, language, serviceRepository, bloodRepository, requestStore, submitted, emergencySubmitted, transportationSubmitted, transportationMessage, donorOffers, hospitalBookings, submittedMessage, matches, emergencyMatches, submittedBusy, backend)
        refreshProgress(signedIn, context, language, bloodRepository, requestStore, serviceRepository, matches, emergencyMatches, progressMessage, submitted, emergencySubmitted, transportationSubmitted, donorOffers, hospitalBookings, progressBusy, acceptedRequestPopup)
    } catch (_: Exception) {
        // This also overwrites a success message if either refresh call throws, and it leaves the
        // submitted and progress state unreloaded.
        savedMessage.value =
            if (language == "my") "Sync မလုပ်နိုင်သေးပါ။ တောင်းဆိုမှုကို ဖုန်းထဲတွင် ဆက်လက်သိမ်းထားပါသည်။" else "Could not sync. Your request is still saved on this phone."
        refreshSaved(queue, savedRows)
    }
}
