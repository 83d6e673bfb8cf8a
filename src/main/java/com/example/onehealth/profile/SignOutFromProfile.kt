/*
 * Signs out through AccountRepository while logoutBusy is set and the old message is cleared. On
 * success it closes the confirmation and calls onLoggedOut; if signOut throws, both steps are
 * skipped and the error propagates after busy resets.
 */
package com.example.onehealth.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.onehealth.auth.AccountRepository

internal suspend fun signOutFromProfile(
    context: Context,
    onLoggedOut: () -> Unit,
    logoutBusy: MutableState<Boolean>,
    logoutMessage: MutableState<String>,
    logoutConfirm: MutableState<Boolean>
) {
    logoutBusy.value = true
    logoutMessage.value = ""
    try {
        AccountRepository(context).signOut()
        logoutConfirm.value = false
        onLoggedOut()
    } finally {
        logoutBusy.value = false
    }
}
