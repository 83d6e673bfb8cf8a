/*
 * Signs the team in with the given credentials and picks the next stage from the login response,
 * reporting failures through message while busy is held.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState

internal class EmergencyTeamLoginRunner(
    private val repository: EmergencyTeamRepository,
    private val username: String,
    private val password: String,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val stage: MutableState<String>,
) {
    suspend fun execute() {
        busy.value = true
        message.value = ""
        try {
            val login = repository.login(username, password)
            // A missing mustChangePassword flag reads as false, which sends the user to the
            // dashboard.
            stage.value = if (login.optBoolean("mustChangePassword")) "changePassword" else "dashboard"
        } catch (e: Exception) {
            message.value = e.message ?: ""
        } finally {
            busy.value = false
        }
    }
}
