/*
 * Sends a leave action using the version read from the JSON held in data, then stores the returned
 * profile; busy wraps the call and is cleared on every exit.
 */
package com.example.onehealth.blood

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun leaveDonorProgram(
    repo: BloodRepository,
    busy: MutableState<Boolean>,
    data: MutableState<String>,
    available: MutableState<Boolean>,
    confirmLeaveDonor: MutableState<Boolean>,
    message: MutableState<String>,
) = run {
    busy.value = true
    try {
        // Malformed stored JSON throws here and is reported through the generic catch; a missing
        // version reads as 0.
        val p = JSONObject(data.value)
        val result = repo.program("leave", p.optInt("version"))
        data.value = result.toString()
        available.value = false
        confirmLeaveDonor.value = false
        message.value = "You have left the donor program. Your history is preserved."
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = e.bloodError()
    } finally {
        busy.value = false
    }
}
