/*
 * Logs the team out through the repository, then sets the stage to "entry".
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState

internal suspend fun logoutAndReset(teamRepo: EmergencyTeamRepository, stage: MutableState<String>) {
    teamRepo.logout()
    stage.value = "entry"
}
