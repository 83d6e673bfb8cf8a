/*
 * Reloads the dashboard by handing the repository and its busy, data, message and stage holders
 * straight to loadDashboard.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun reloadDashboardAgain(
    teamRepo: EmergencyTeamRepository,
    busy: MutableState<Boolean>,
    data: MutableState<JSONObject>,
    message: MutableState<String>,
    stage: MutableState<String>
) {
    loadDashboard(teamRepo, busy, data, message, stage)
}
