package com.example.onehealth.auth

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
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
        // Clear the previous error and device-limit state first so an old message never sits
        // beside a new attempt.
        message.value = ""
        deviceLimitBlocked.value = false
        val result = if (createMode.value) {
            repo.createAccount(context, username.value, password.value, name.value, phone.value)
        } else {
            repo.signIn(context, username.value, password.value)
        }
        // Busy is cleared before the result is handled, so onSignedIn runs with the spinner
        // already gone.
        busy.value = false
        result.onSuccess {
            onSignedIn()
        }.onFailure {
            // The friendly "already exists" text is used only outside create mode; in create mode
            // the raw error message is shown. createMode is read again here after the request
            // returns, not taken from the value used to pick the call.
            message.value = if (isAccountAlreadyExistsError(it.message.orEmpty()) && !createMode.value) {
                localizeAccountText("Account ID already exists. Sign in or use another account ID.", language)
            } else {
                // Falls back to the localized generic text only when the failure carries no
                // message.
                it.message ?: localizeAccountText("Sign in failed", language)
            }
            // Set from each failure's message, and reset at the start of every attempt, so a
            // success always leaves it false.
            deviceLimitBlocked.value = isDeviceLimitError(it.message.orEmpty())
        }
    }
}
@Composable
private fun RowScope.signInButtonLabel(busy: MutableState<Boolean>, createMode: MutableState<Boolean>) {
    // While busy, a spinner comes before the label and the trailing arrow is dropped, keeping the
    // label text in place.
    if (busy.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
        Spacer(modifier = Modifier.width(8.dp))
    }
    UiText(
        text = if (createMode.value) "Create account" else "Sign in",
        fontWeight = FontWeight.Bold,
        color = Color.White,
    )
    if (!busy.value) {
        Spacer(modifier = Modifier.width(10.dp))
        UiIcon(Icons.Outlined.ArrowForward, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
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
        // Cleared whether or not starting the Google flow failed; a message is set only on
        // failure.
        busy.value = false
    }
}

@Composable
private fun RowScope.googleButtonLabel(googleEnabled: MutableState<Boolean>) {
    UiIcon(Icons.Outlined.Language, contentDescription = null, modifier = Modifier.size(19.dp), tint = Brand.teal)
    Spacer(modifier = Modifier.width(9.dp))
    // Only the label reflects googleEnabled here; enabling the button is not handled in this
    // function.
    UiText(if (googleEnabled.value) "Continue with Google" else "Google sign-in unavailable", fontWeight = FontWeight.Medium)
}

@Composable
private fun accountFormFooter(
    username: MutableState<String>,
    password: MutableState<String>,
    language: String,
    scope: CoroutineScope,
    repo: AccountRepository,
    message: MutableState<String>,
    deviceLimitBlocked: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    deviceManagerBusy: MutableState<Boolean>,
    showDeviceManager: MutableState<Boolean>,
    deviceManagerMessage: MutableState<String>,
    deviceSessions: MutableState<List<AccountDeviceSession>>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            UiIcon(Icons.Outlined.Info, contentDescription = null, modifier = Modifier.size(16.dp), tint = Brand.teal)
            Spacer(modifier = Modifier.width(7.dp))
            // The message is passed with visible false while the device limit blocks sign-in,
            // since the device manager button takes over that space.
            UiText(
                text = message.value,
                modifier = Modifier.weight(1f),
                color = Brand.muted,
                fontSize = 10.5.sp,
                lineHeight = 15.sp,
                visible = !deviceLimitBlocked.value,
            )
        }
        // Offer the device manager only when sign-in was refused by the device limit
        if (deviceLimitBlocked.value) {
            // Disabled while either request is running so a device session refresh never overlaps
            // a sign-in.
            TextButton(
                onClick = {
                    refreshDeviceSessions(
                        language = language,
                        scope = scope,
                        username = username,
                        password = password,
                        message = message,
                        showDeviceManager = showDeviceManager,
                        deviceManagerBusy = deviceManagerBusy,
                        deviceManagerMessage = deviceManagerMessage,
                        repo = repo,
                        deviceSessions = deviceSessions,
                    )
                },
                modifier = Modifier.align(Alignment.End),
                enabled = !busy.value && !deviceManagerBusy.value,
            ) {
                deviceManagerButtonText(language)
            }
        }
    }
}
