/*
 * Ends the session through the repository and then resets the sign-in state; if logout throws,
 * that state is left unchanged.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState

internal suspend fun ambulanceVehicleLogout(
    repo: AmbulanceVehicleRepository,
    signed: MutableState<Boolean>,
    change: MutableState<Boolean>,
    verifiedCurrentPassword: MutableState<String>
) {
    repo.logout()
    signed.value = false
    change.value = false
    verifiedCurrentPassword.value = ""
}
