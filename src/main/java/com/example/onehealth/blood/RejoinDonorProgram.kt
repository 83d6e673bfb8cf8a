/*
 * Rejoins the donor program with the given profile's version, storing the returned profile and
 * reporting success or the mapped error while busy is set.
 */
package com.example.onehealth.blood

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun rejoinDonorProgram(
    repo: BloodRepository,
    p: JSONObject,
    busy: MutableState<Boolean>,
    data: MutableState<String>,
    available: MutableState<Boolean>,
    message: MutableState<String>,
) = run {
    busy.value = true
    try {
        val result = repo.program("rejoin", p.optInt("version"))
        data.value = result.toString()
        // Set to true directly rather than read from the returned profile.
        available.value = true
        message.value = "You rejoined the donor program."
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = e.bloodError()
    } finally {
        busy.value = false
    }
}
