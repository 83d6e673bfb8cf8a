/*
 * Reloads the team dashboard by forwarding the repository and the four Compose state holders to
 * loadDashboard unchanged.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Recharge le tableau de bord équipe
internal suspend fun loadDashboardTask(
    teamRepo: EmergencyTeamRepository,
    busy: MutableState<Boolean>,
    data: MutableState<JSONObject?>,
    message: MutableState<String>,
    stage: MutableState<String>,
) {
    // The caller's state objects are passed as they are, so whatever loadDashboard writes into
    // them shows up directly in the UI state.
    loadDashboard(teamRepo, busy, data, message, stage)
}
