/*
 * Runs a password change through the team repository, raising busy around the call and clearing
 * the message first; a failure shows its exception message, or empty text when it has none.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState

internal suspend fun changePasswordSubmit(
  teamRepo: EmergencyTeamRepository,
  current: String,
  next: String,
  busy: MutableState<Boolean>,
  message: MutableState<String>,
  passwordReturnStage: MutableState<String>,
  stage: MutableState<String>
) {
  busy.value = true
  message.value = ""
  try {
    teamRepo.changePassword(current, next)
    // Go back to the screen that asked for the password change.
    stage.value = passwordReturnStage.value
  } catch (e: Exception) {
    message.value = e.message ?: ""
  } finally {
    busy.value = false
  }
}
