/*
 * Logs the team out, then returns the stage to entry.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState

private suspend fun logoutAndReset(
  teamRepo: EmergencyTeamRepository,
  stage: MutableState<String>
) {
  teamRepo.logout()
  stage.value = "entry"
}
