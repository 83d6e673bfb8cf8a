package com.example.onehealth.auth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Signs the given device session out of the account; on success it is dropped from the list
// and the device-limit block is lifted.
private fun revokeDeviceSession(
    scope: CoroutineScope,
    deviceManagerBusy: MutableState<Boolean>,
    deviceManagerMessage: MutableState<String>,
    repo: AccountRepository,
    language: String,
    username: MutableState<String>,
    password: MutableState<String>,
    deviceSessions: MutableState<List<AccountDeviceSession>>,
    deviceLimitBlocked: MutableState<Boolean>,
    showDeviceManager: MutableState<Boolean>,
    message: MutableState<String>,
    session: AccountDeviceSession
) {
    // A tap while a revoke is still running is ignored, so one session is not revoked twice at
    // once.
    if (deviceManagerBusy.value) return
    // Set before launching, so the guard holds from this call on.
    deviceManagerBusy.value = true
    deviceManagerMessage.value = ""
    scope.launch {
        try {
            repo.revokeAccountDevice(
                username.value,
                password.value,
                session.id
            )
            deviceSessions.value = deviceSessions.value.filterNot { it.id == session.id }
            deviceLimitBlocked.value = false
            showDeviceManager.value = false
            message.value = if (language == "my") {
                "ရွေးထားသော Device ကို Sign out လုပ်ပြီးပါပြီ။ ယခု ဒီဖုန်းမှ Sign in ပြန်လုပ်နိုင်ပါပြီ။"
            } else {
                "Device removed. You can sign in on this phone now."
            }
        } catch (e: Exception) {
            // A null exception message falls back to the localized text.
            deviceManagerMessage.value = e.message
                ?: if (language == "my") {
                    "Device ကို Remove မလုပ်နိုင်ပါ။"
                } else {
                    "Could not remove this device."
                }
        } finally {
            // Cleared on success and failure alike; otherwise a failed revoke would leave the
            // manager busy.
            deviceManagerBusy.value = false
        }
    }
}
