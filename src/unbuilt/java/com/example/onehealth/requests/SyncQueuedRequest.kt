/*
 * Retries one queued request, then reloads the saved, submitted and progress lists so the UI
 * reflects the new queue and server state. Every piece of shared UI state arrives as a
 * MutableState holder or value and is passed on to the refresh helpers. An exception from the
 * retry or from any refresh replaces the result with a localized failure message in savedMessage.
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

suspend fun syncQueuedRequest(
    queue: RequestQueue,
    request: QueuedRequest,
    language: String?,
    savedMessage: MutableState<String>,
    queuedRequests: MutableState<List<QueuedRequest>>,
    signedIn: Boolean,
    context: Context,
    facilityRepo: ServiceRepository,
    bloodRepo: BloodRepository,
    requestStore: MyRequestsOfflineStore,
    requests: MutableState<String>,
    emergencyRequests: MutableState<String>,
    transportationRequests: MutableState<String>,
    transportationMessage: MutableState<String>,
    bloodOffers: MutableState<String>,
    bloodRequests: MutableState<String>,
    submittedMessage: MutableState<String>,
    bloodMatches: MutableState<String>,
    emergencyMatches: MutableState<String>,
    submittedBusy: MutableState<Boolean>,
    backend: SharedPreferences,
    progressMessage: MutableState<String>,
    progressBusy: MutableState<Boolean>,
    acceptedRequestPopup: MutableState<JSONObject?>
) {
    // Clear any earlier message first, so a success leaves it empty and only a failure sets it.
    savedMessage.value = ""
    try {
        // Retry the queued request, then reload the saved, submitted and progress lists.
        queue.retry(request.clientRequestId)
        // Saved is refreshed first, so the queue list still updates if a later server refresh
        // throws.
        refreshSaved(queue, queuedRequests)
        refreshSubmitted(signedIn, context, language, facilityRepo, bloodRepo, requestStore, requests, emergencyRequests,
            transportationRequests, transportationMessage, bloodOffers, bloodRequests,
            submittedMessage, bloodMatches, emergencyMatches, submittedBusy, backend)
        refreshProgress(signedIn, context, language, bloodRepo, requestStore, facilityRepo,
            bloodMatches, emergencyMatches, progressMessage, requests, emergencyRequests,
            transportationRequests, bloodOffers, bloodRequests, progressBusy, acceptedRequestPopup)
    } catch (_: Exception) {
        // The Myanmar-language text is chosen only when language equals "my"; null or any other
        // value gets English.
        savedMessage.value =
            if (language == "my") "Sync မလုပ်နိုင်သေးပါ။" else "Could not sync this request yet."
    }
}
