/*
 * Fills the My Requests states from the queue, the server and MyRequestsOfflineStore. refreshSaved
 * copies the queue rows. refreshSubmitted and refreshProgress send each list through loadList,
 * which writes the server's items merged into the offline copy, or the offline copy alone on
 * failure, and reports whether the data is fresh. Both functions hold their busy flag for the
 * whole run and clear it in finally. refreshProgress relies on the submitted lists being loaded
 * first, and it records each announced acceptance so it pops up only once.
 */
package com.example.onehealth.requests

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.example.onehealth.blood.BloodRepository
import com.example.onehealth.core.sync.QueuedRequest
import com.example.onehealth.core.sync.RequestQueue
import com.example.onehealth.facilities.ServiceRepository
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

// The three reloads of My Requests: the requests saved in this phone's queue, the requests each
// service has received (kept in MyRequestsOfflineStore for when the server can't be reached), and
// their progress (blood matches, emergency tracking, a request newly accepted).

suspend fun refreshSaved(queue: RequestQueue, rows: MutableState<List<QueuedRequest>>) {
    rows.value = queue.rows()
}

// Fills one list from the server, merged into the offline copy; on failure the offline copy is
// shown and false is returned.
private suspend fun loadList(
    store: MyRequestsOfflineStore,
    name: String,
    detailKind: String,
    list: MutableState<String>,
    fetch: suspend () -> JSONObject,
): Boolean = try {
    // A response without items merges an empty array. Anything thrown, including a malformed
    // response, goes to the last catch.
    list.value = store.mergeList(name, fetch().optJSONArray("items") ?: JSONArray(), detailKind).toString()
    true
} catch (cancelled: CancellationException) {
    // Rethrown so that leaving the screen stops the refresh instead of showing the offline copy.
    throw cancelled
} catch (_: Exception) {
    list.value = store.list(name).toString()
    false
}

suspend fun refreshSubmitted(
    signedIn: Boolean,
    context: Context,
    language: String?,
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
) {
    // Selects the "my" language texts for the messages below.
    val my = language == "my"
    submittedBusy.value = true
    submittedMessage.value = ""
    transportationMessage.value = ""
    try {
        // A missing or blank member entry counts as no connected member.
        val member = backend.getString("member", "").orEmpty().isNotBlank()
        if (!signedIn || !member) {
            // Signed out, or no member connected: the copy this phone kept, and no matches to act on.
            submitted.value = requestStore.list("bloodSubmitted").toString()
            emergencySubmitted.value = requestStore.list("emergencySubmitted").toString()
            transportationSubmitted.value = requestStore.list("transportationSubmitted").toString()
            donorOffers.value = requestStore.list("donorOffers").toString()
            hospitalBookings.value = requestStore.list("hospitalBookings").toString()
            matches.value = "[]"
            emergencyMatches.value = "[]"
            submittedMessage.value = if (my) "OneHealth သို့ ပေးပို့ထားသော တောင်းဆိုမှုများကို ကြည့်ရန် Profile မှ Sign in ဝင်ပါ။"
            else "Sign in from Profile to see the requests OneHealth has received."
            return
        }
        // Each later call is written loadList(...) && fresh so that every list is still fetched
        // after a failure. With fresh first, && would skip the remaining lists.
        var fresh = loadList(requestStore, "bloodSubmitted", "blood", submitted) { bloodRepository.requests() }
        fresh = loadList(requestStore, "emergencySubmitted", "emergency", emergencySubmitted) { serviceRepository.emergencyRequests() } && fresh
        // The transportation result does not change fresh; a failure gets its own message instead.
        if (!loadList(requestStore, "transportationSubmitted", "transportation", transportationSubmitted) {
                serviceRepository.call("/api/care/requests?service=Transportation")
            }
        ) {
            transportationMessage.value = if (my) "ခရီးစဉ်များကို ဖုန်းထဲတွင် သိမ်းထားသည့်အတိုင်း ပြထားပါသည်။" else "Trips are shown as saved on this phone."
        }
        fresh = loadList(requestStore, "donorOffers", "donor", donorOffers) { bloodRepository.offers() } && fresh
        fresh = loadList(requestStore, "hospitalBookings", "appointment", hospitalBookings) { serviceRepository.call("/api/device/hospital/bookings") } && fresh
        if (!fresh) {
            submittedMessage.value = if (my) "အချို့စာရင်းများကို ပြန်မရယူနိုင်ပါ။ ဖုန်းထဲတွင် သိမ်းထားသည့်အတိုင်း ပြထားပါသည်။"
            else "Some lists could not be refreshed. They are shown as saved on this phone."
        }
    } finally {
        // Also cleared on the early return and when an exception is thrown.
        submittedBusy.value = false
    }
}

/**
 * Emergency requests in these statuses are no longer tracked.
 */
private val closedStatuses = setOf("Completed", "Cancelled", "Declined", "Expired", "Rejected")

suspend fun refreshProgress(
    signedIn: Boolean,
    context: Context,
    language: String?,
    bloodRepository: BloodRepository,
    requestStore: MyRequestsOfflineStore,
    serviceRepository: ServiceRepository,
    matches: MutableState<String>,
    emergencyMatches: MutableState<String>,
    progressMessage: MutableState<String>,
    submitted: MutableState<String>,
    emergencySubmitted: MutableState<String>,
    transportationSubmitted: MutableState<String>,
    donorOffers: MutableState<String>,
    hospitalBookings: MutableState<String>,
    progressBusy: MutableState<Boolean>,
    acceptedRequestPopup: MutableState<JSONObject?>,
) {
    // When signed out, the progress lists keep what they held and no busy flag is shown.
    if (!signedIn) return
    progressBusy.value = true
    progressMessage.value = ""
    try {
        var fresh = loadList(requestStore, "bloodProgress", "blood", matches) { serviceRepository.call("/api/care/blood-matches") }
        // The tracking of each open emergency request: its status and the team assigned to it.
        val open = rows(emergencySubmitted.value).filter { it.optString("id").isNotBlank() && it.optString("status") !in closedStatuses }
        // Makes one call per open emergency id inside the fetch, so a single failing call makes
        // the whole list fall back to its offline copy. With no open requests, an empty list is
        // merged.
        fresh = loadList(requestStore, "emergencyProgress", "emergency", emergencyMatches) {
            JSONObject().put("items", JSONArray(open.map { serviceRepository.emergencyRequest(it.optString("id")) }))
        } && fresh
        if (!fresh) {
            progressMessage.value = if (language == "my") "တိုးတက်မှုကို ပြန်မရယူနိုင်ပါ။ ဖုန်းထဲတွင် သိမ်းထားသည့်အတိုင်း ပြထားပါသည်။"
            else "Progress could not be refreshed. It is shown as saved on this phone."
        }
        // A request accepted since it was last seen is announced once.
        val announced = context.getSharedPreferences("onehealth_my_requests_offline_v2", Context.MODE_PRIVATE)
        // The key includes RequestQueue.owner(context), so each owner keeps a separate set of
        // announced ids.
        val key = "announced::" + RequestQueue.owner(context)
        val seen = announced.getStringSet(key, emptySet()).orEmpty()
        // Scans the lists in this order and takes the first accepted request with an unseen id, so
        // there is at most one popup per refresh. Any other accepted requests surface on later
        // refreshes.
        val accepted = listOf(submitted, emergencySubmitted, transportationSubmitted, donorOffers, hospitalBookings, emergencyMatches)
            .flatMap { rows(it.value) }
            .firstOrNull { it.optString("status") == "Accepted" && it.optString("id").isNotBlank() && it.optString("id") !in seen }
        if (accepted != null) {
            // Writes a new set rather than changing the one getStringSet returned, and stores the
            // id before the popup shows.
            announced.edit().putStringSet(key, seen + accepted.optString("id")).apply()
            acceptedRequestPopup.value = accepted
        }
    } finally {
        progressBusy.value = false
    }
}

/**
 * Invalid JSON gives an empty list and non-object entries are skipped, so [{"id":"1"},5] gives one
 * object.
 */
internal fun rows(list: String): List<JSONObject> =
    runCatching { JSONArray(list) }.getOrDefault(JSONArray()).let { array -> (0 until array.length()).mapNotNull(array::optJSONObject) }
