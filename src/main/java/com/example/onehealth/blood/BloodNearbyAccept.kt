/*
 * Accepts a nearby request by its requestId, then selects the returned id and sets a message that
 * depends on the returned role.
 */
package com.example.onehealth.blood

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun bloodNearbyAccept(repo: BloodRepository, r: JSONObject, busy: MutableState<Boolean>, selected: MutableState<String>, message: MutableState<String>) {
    busy.value = true
    try {
        val accepted = repo.acceptNearby(r.getString("requestId"))
        selected.value = accepted.getString("id")
        // optString gives an empty string when role is absent, so only an exact Standby gets the
        // backup wording.
        message.value = if (accepted.optString("role") == "Standby") "Accepted as backup donor. Wait for promotion before travelling." else "Request accepted."
    } catch (err: CancellationException) {
        throw err
    } catch (err: Exception) {
        // Unlike the status update, a blank but non-null message is shown as is.
        message.value = err.message ?: bloodError(err)
    } finally {
        busy.value = false
    }
}
