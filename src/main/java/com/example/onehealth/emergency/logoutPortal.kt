/*
 * Logs out through the repository and, only when that returns normally, clears sign-in,
 * password-change, verified-password, data and history state.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun logoutPortal(
    repository: AmbulanceVehicleRepository,
    signed: MutableState<Boolean>,
    change: MutableState<Boolean>,
    verifiedCurrentPassword: MutableState<String>,
    data: MutableState<JSONObject?>,
    history: MutableState<Boolean>,
    error: MutableState<String>
) {
    try {
        repository.logout()
        signed.value = false
        change.value = false
        verifiedCurrentPassword.value = ""
        data.value = null
        history.value = false
    } catch (e: Exception) {
        // On failure nothing is reset; a null message is stored as an empty string.
        error.value = e.message.orEmpty()
    }
}
