/*
 * Runs account sign-in, account creation and Google sign-in on a caller-supplied coroutine scope,
 * reporting progress and errors through Compose state holders the caller owns. Each function
 * raises busy and clears the message before the repository call, then lowers busy once the call
 * returns.
 */
package com.example.onehealth.auth

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun submitSignIn(
    scope: CoroutineScope,
    repo: AccountRepository,
    context: Context,
    onSignedIn: () -> Unit,
    language: String,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    deviceLimitBlocked: MutableState<Boolean>,
    createMode: MutableState<Boolean>,
    username: MutableState<String>,
    password: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
) {
    scope.launch {
        busy.value = true
        message.value = ""
        // Reset on each attempt so a device-limit flag from an earlier failure does not outlive
        // it.
        deviceLimitBlocked.value = false
        // Name and phone are sent only when creating an account; plain sign-in uses just username
        // and password.
        val result = if (createMode.value) {
            repo.createAccount(context, username.value, password.value, name.value, phone.value)
        } else {
            repo.signIn(context, username.value, password.value)
        }
        busy.value = false
        result.onSuccess {
            onSignedIn()
        }.onFailure {
            // The friendly "already exists" text is used only in create mode; outside create mode
            // the raw error message is shown. createMode is read again here after the request
            // returns, not taken from the value used to pick the call.
            message.value = if (isAccountAlreadyExistsError(it.message.orEmpty()) && createMode.value) {
                localizeAccountText("Account ID already exists. Sign in or use another account ID.", language)
            } else {
                it.message ?: localizeAccountText("Sign in failed", language)
            }
            // Set from the raw error text on every failure in either mode; after a success it
            // stays false from the reset above.
            deviceLimitBlocked.value = isDeviceLimitError(it.message.orEmpty())
        }
    }
}

private fun launchGoogleSignIn(
    scope: CoroutineScope,
    repo: AccountRepository,
    context: Context,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    scope.launch {
        busy.value = true
        message.value = ""
        repo.startOneHealthSignIn(context)
            .onFailure { message.value = it.message ?: "Unable to start Google sign-in" }
        busy.value = false
    }
}
