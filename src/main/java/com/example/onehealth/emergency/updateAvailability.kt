/*
 * Sets availability to v and then reloads the dashboard under a busy flag; here the data holder
 * may hold null.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun updateAvailability(
    teamRepo: EmergencyTeamRepository,
    v: Boolean,
    busy: MutableState<Boolean>,
    data: MutableState<JSONObject?>,
    message: MutableState<String>,
    stage: MutableState<String>
) {
    busy.value = true
    try {
    // If this throws, the reload is skipped.
    teamRepo.availability(v)
    loadDashboard(teamRepo, busy, data, message, stage)
    } catch (e: Exception) {
    // Cancellation is rethrown so the coroutine still stops, and only other failures become
    // message text.
    if (e is CancellationException) throw e
    message.value = e.message.orEmpty()
    } finally {
    // Runs on every exit path, cancellation included.
    busy.value = false
    }
}
