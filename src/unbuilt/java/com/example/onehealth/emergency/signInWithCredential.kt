/*
 * Logs in with a credential's username and password, holding busy true for the whole attempt and
 * setting sign-in and password-change state from the response.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState

private suspend fun signInWithCredential(
    repository: AmbulanceVehicleRepository,
    credential: VehicleQrCredential,
    busy: MutableState<Boolean>,
    signed: MutableState<Boolean>,
    change: MutableState<Boolean>,
    verifiedCurrentPassword: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String>
) {
    busy.value = true
    try {
        val response = repository.login(credential.username, credential.password)
        signed.value = true
        // A missing mustChangePassword key reads as false, so no change is required.
        change.value = response.optBoolean("mustChangePassword")
        // Keeps the credential's password as the verified current one only when a change is
        // needed.
        verifiedCurrentPassword.value = if (change.value) credential.password else ""
        if (!change.value) {
            // The password is kept only while a password change is required.
            password.value = ""
        }
        error.value = ""
    } catch (e: Exception) {
        // Clear the entered credentials after a failed login.
        password.value = ""
        verifiedCurrentPassword.value = ""
        error.value = e.message.orEmpty()
    } finally {
        busy.value = false
    }
}
