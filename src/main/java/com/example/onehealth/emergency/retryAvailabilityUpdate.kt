/*
 * Sets team availability to v and then reloads the dashboard, keeping busy true across both calls
 * and putting any exception's message, or an empty string, into message.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun retryAvailabilityUpdate(
    teamRepo: EmergencyTeamRepository,
    v: Boolean,
    busy: MutableState<Boolean>,
    data: MutableState<JSONObject>,
    message: MutableState<String>,
    stage: MutableState<String>
) {
    busy.value = true
    try {
    // If this call throws, the dashboard reload is skipped.
    teamRepo.availability(v)
    loadDashboard(teamRepo, busy, data, message, stage)
    } catch (e: Exception) {
    message.value = e.message.orEmpty()
    } finally {
    // Runs whether the calls succeed or fail.
    busy.value = false
    }
}
