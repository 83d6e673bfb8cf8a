/*
 * Toggles donor availability through one repository call whose action depends on the caller's
 * current flag, then mirrors the returned profile into UI state. Cancellation is rethrown so it
 * ends the coroutine instead of becoming an error message.
 */
package com.example.onehealth.blood

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Pauses or resumes the donor program, passing the profile's current version
 * (pause when the donor is currently available, resume otherwise).
 */
internal suspend fun pauseDonorAvailability(
    repo: BloodRepository,
    donorAvailable: Boolean,
    p: JSONObject,
    busy: MutableState<Boolean>,
    data: MutableState<String>,
    available: MutableState<Boolean>,
    message: MutableState<String>,
) = run {
    busy.value = true
    try {
        val action = if (donorAvailable) "pause" else "resume"
        val result = repo.program(action, p.optInt("version"))
        data.value = result.toString()
        // Availability comes from the returned integer field, so a missing field reads as 0 and
        // shows the donor as unavailable.
        available.value = result.optInt("available") == 1
        message.value = if (donorAvailable) {
            "Donor availability paused. You will not receive new blood requests."
        } else {
            "Donor availability resumed."
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = e.bloodError()
    } finally {
        busy.value = false
    }
}
