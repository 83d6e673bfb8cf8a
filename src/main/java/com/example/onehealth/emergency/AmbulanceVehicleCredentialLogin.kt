/*
 * Signs in with the username and password held by a VehicleQrCredential, setting the same signed,
 * change and stored-password state as the manual login path.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState

internal suspend fun ambulanceVehicleCredentialLogin(
    repo: AmbulanceVehicleRepository,
    credential: VehicleQrCredential,
    busy: MutableState<Boolean>,
    signed: MutableState<Boolean>,
    change: MutableState<Boolean>,
    verifiedCurrentPassword: MutableState<String>,
    error: MutableState<String>
) {
    busy.value = true
    try {
        val r = repo.login(credential.username, credential.password)
        signed.value = true
        change.value = r.optBoolean("mustChangePassword")
        verifiedCurrentPassword.value = if (change.value) credential.password else ""
        error.value = ""
    } catch (e: Exception) {
        // On failure the stored password is wiped, so a later change cannot reuse an earlier
        // value.
        verifiedCurrentPassword.value = ""
        error.value = e.message.orEmpty()
    } finally {
        busy.value = false
    }
}
