/*
 * Confirms a blood donation for the current request and chosen offer, then reloads the request
 * list. The busy flag, pending offer and message are Compose state shared with the caller.
 */
package com.example.onehealth.blood

import androidx.compose.runtime.MutableState
import com.example.onehealth.requests.MyRequestsOfflineStore
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun completeBloodDonation(
    repo: BloodRepository,
    offer: JSONObject,
    active: MutableState<Boolean>,
    requestId: MutableState<String>,
    pending: MutableState<JSONObject?>,
    store: MyRequestsOfflineStore,
    language: String,
    requests: MutableState<String>,
    message: MutableState<String>
) {
    active.value = true
    try {
        // getString and getInt throw JSONException if the offer lacks "id" or "version", which the
        // generic handler below turns into a message.
        repo.confirmCompletion(requestId.value, offer.getString("id"), offer.getInt("version"))
        pending.value = null
        loadBloodRequests(store, repo, language, active, requestId, requests, message)
        // Written after the reload, so this replaces any message the reload set.
        message.value = "Donation completed \u2014 donor and requester confirmed."
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing as an error.
        throw error
    } catch (error: Exception) {
        message.value = bloodError(error)
        pending.value = null
    } finally {
        // Clears the busy flag after success, failure or cancellation.
        active.value = false
    }
}
