/*
 * Logs out through the repository, then clears sign-in, password-change and data state; unlike
 * logoutPortal it leaves the verified password and history alone. A failure only records the
 * message.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun logoutPortalFromCredential(
    repository: AmbulanceVehicleRepository,
    signed: MutableState<Boolean>,
    change: MutableState<Boolean>,
    data: MutableState<JSONObject?>,
    error: MutableState<String>
) {
    try {
        repository.logout()
        signed.value = false
        change.value = false
        data.value = null
    } catch (e: Exception) {
        error.value = e.message.orEmpty()
    }
}
