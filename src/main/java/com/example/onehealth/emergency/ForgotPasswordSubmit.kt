/*
 * Submits a forgot-password request for a username, then shows either a fixed instruction text or
 * the failure's message.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState

internal suspend fun forgotPasswordSubmit(
  teamRepo: EmergencyTeamRepository,
  username: String,
  busy: MutableState<Boolean>,
  message: MutableState<String>
) {
  busy.value = true
  message.value = ""
  try {
    teamRepo.forgotPassword(username)
    message.value = "Password reset request submitted. Contact your organization administrator to verify your identity and receive a temporary password."
  } catch (e: Exception) {
    message.value = e.message ?: ""
  } finally {
    // Reset in finally so the busy flag clears on failure as well.
    busy.value = false
  }
}
