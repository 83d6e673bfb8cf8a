/*
 * Runs either a password change or a username/password sign-in against the repository, chosen by
 * the change flag, and writes the outcome into shared Compose state. busy stays true for the whole
 * call and is cleared in finally. On success error is emptied; on failure it takes the exception's
 * message, or "" when there is none.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState

internal suspend fun ambulanceVehicleChangeOrLogin(
    repo: AmbulanceVehicleRepository,
    busy: MutableState<Boolean>,
    change: MutableState<Boolean>,
    verifiedCurrentPassword: MutableState<String>,
    password: MutableState<String>,
    next: MutableState<String>,
    username: MutableState<String>,
    signed: MutableState<Boolean>,
    error: MutableState<String>
) {
    busy.value = true
    try {
        if (change.value) {
            // A password kept from a login that demanded a change wins over the typed field, so
            // the user need not enter it again.
            val current = verifiedCurrentPassword.value.ifBlank { password.value }
            repo.change(current, next.value)
            // Clearing change sends the next call down the login branch again.
            verifiedCurrentPassword.value = ""; password.value = ""; change.value = false
        } else {
            val r = repo.login(username.value, password.value)
            signed.value = true
            change.value = r.optBoolean("mustChangePassword")
            // Keep the just-verified password so the forced change can reuse it
            verifiedCurrentPassword.value =
                if (change.value) password.value else ""
            if (!change.value) password.value = ""
        }
        error.value = ""
    } catch (e: Exception) {
        error.value = e.message.orEmpty()
    } finally {
        busy.value = false
    }
}
