/*
 * Sends a status change for the selected request, then reloads donor data, keeping busy set until
 * both finish. Any failure other than cancellation becomes a user message, and the pending action
 * is cleared on both paths.
 */
package com.example.onehealth.blood

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun bloodDonorStatusUpdate(repo: BloodRepository, p: JSONObject, busy: MutableState<Boolean>, selected: MutableState<String>, action: MutableState<String>, context: Context, data: MutableState<String>, nearbyData: MutableState<String>, message: MutableState<String>) {
    busy.value = true
    try {
        // getInt throws if p has no version, which lands in the generic catch below.
        repo.status(selected.value, action.value, p.getInt("version"))
        action.value = ""
        bloodDonorReload(repo, context, busy, selected, data, nearbyData, message)
    } catch (err: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing as an error.
        throw err
    } catch (err: Exception) {
        // A null or blank message falls back to bloodError.
        message.value = err.message?.takeIf { it.isNotBlank() } ?: bloodError(err)
        action.value = ""
    } finally {
        busy.value = false
    }
}
