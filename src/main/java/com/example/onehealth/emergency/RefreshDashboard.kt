/*
 * Refreshes the team dashboard through the same loadDashboard call as loadDashboardTask, with
 * identical arguments.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Section Emergency — rafraîchissement du tableau de bord
internal suspend fun refreshDashboard(
    teamRepo: EmergencyTeamRepository,
    busy: MutableState<Boolean>,
    data: MutableState<JSONObject?>,
    message: MutableState<String>,
    stage: MutableState<String>,
) {
    // Exceptions thrown by loadDashboard are not caught here and propagate to the calling
    // coroutine.
    loadDashboard(teamRepo, busy, data, message, stage)
}
