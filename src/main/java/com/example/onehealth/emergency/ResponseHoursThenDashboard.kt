package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Section Emergency : met à jour les horaires de réponse, puis rafraîchit le tableau équipe
internal suspend fun responseHoursThenDashboard(
    teamRepo: EmergencyTeamRepository,
    allDay: Boolean,
    from: String,
    until: String,
    busy: MutableState<Boolean>,
    data: MutableState<JSONObject?>,
    message: MutableState<String>,
    stage: MutableState<String>,
) {
    busy.value = true
    try {
        // loadDashboard runs only if responseHours returns normally; a failure skips the reload.
        teamRepo.responseHours(allDay, from, until)
        loadDashboard(teamRepo, busy, data, message, stage)
    } catch (e: Exception) {
        message.value = e.message ?: ""
    } finally {
        // Runs last, so busy ends false even if loadDashboard changed it.
        busy.value = false
    }
}
