/*
 * Reloads the dashboard by passing the repository and all four state holders unchanged to
 * loadDashboard.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun reloadDashboard(
    teamRepo: EmergencyTeamRepository,
    busy: MutableState<Boolean>,
    data: MutableState<JSONObject>,
    message: MutableState<String>,
    stage: MutableState<String>
) {
    loadDashboard(teamRepo, busy, data, message, stage)
}
