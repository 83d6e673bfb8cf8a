/*
 * Cancels one hospital booking through the device API and then reloads the bookings into the
 * shared screen state. The busy flag is held for the whole call, and any failure's message is put
 * into error instead of being thrown.
 */
package com.example.onehealth.facilities

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.onehealth.requests.MyRequestsOfflineStore
import org.json.JSONObject

internal suspend fun cancelBooking(
    cancellation: JSONObject,
    busy: MutableState<Boolean>,
    request: suspend (String, JSONObject?) -> JSONObject,
    context: Context,
    language: String,
    requestStore: MyRequestsOfflineStore,
    historyOnly: Boolean,
    bookings: MutableState<List<JSONObject>>,
    mine: MutableState<Boolean>,
    sessions: MutableState<List<JSONObject>>,
    departmentMaster: MutableState<List<JSONObject>>,
    offlineHistory: MutableState<Boolean>,
    selected: MutableState<JSONObject?>,
    confirmed: MutableState<JSONObject?>,
    error: MutableState<String>
) {
    // busy stays true across both the cancel call and the reload, and the finally block clears it
    // even when either one throws.
    busy.value = true
    try {
        call(request, context, language, "/api/device/hospital/bookings/${cancellation.getString("id")}/cancel", JSONObject())
        // The reload runs only after the cancel call returns without throwing, so the list shows
        // the state after cancellation.
        loadBookings(requestStore, historyOnly, busy, bookings, mine, request, context, language, sessions, departmentMaster, offlineHistory, selected, confirmed, error)
    } catch (e: Exception) {
        // A null exception message becomes an empty string.
        error.value = e.message.orEmpty()
    } finally {
        busy.value = false
    }
}
