/*
 * Shows a profile card with two password actions and, once one is picked, a modal dialog that
 * checks its inputs before running the update. AccountPasswordSettingsCard owns the shared state.
 * dialogMode selects the open dialog ("change", "reset", or blank for none), busy mirrors an
 * update in flight, and message holds the outcome shown under the rows. PasswordActionRow only
 * reports taps, which set dialogMode and clear message. PasswordUpdateDialog validates locally
 * and, when a PIN exists, verifies the App PIN on the device. It then launches runUpdate in the
 * card's coroutine scope and reports back through onBusy, onSuccess and its own error text.
 */
package com.example.onehealth.profile

import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.LockReset
import androidx.compose.material.icons.outlined.Password
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.security.AppSecurityStore
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.ui.AppTextField
import com.example.onehealth.ui.OneHealthMessageDialog
import kotlinx.coroutines.launch

/**
 * phone is the profile's phone number. It is passed to the dialog only for the reset match check,
 * and a blank value turns that check off.
 */
@Composable
fun AccountPasswordSettingsCard(phone: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One preferences instance is kept across recompositions and shared by runUpdate and the
    // dialog, which both read the stored username from it.
    val accountPrefs = remember { SecureBackendPreferences.get(context) }
    // Only the open dialog survives configuration changes. busy and message use plain remember and
    // return to false and blank when the card is recreated.
    val dialogMode = rememberSaveable { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }

    Surface(
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 11.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                UiIcon(Icons.Outlined.Password, null, modifier = Modifier.size(22.dp), tint = Brand.teal)
                Spacer(Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    UiText("Account Password", fontWeight = FontWeight.Bold, fontSize = 14.5.sp)
                    UiText("Manage your OneHealth login password.", color = Brand.muted, fontSize = 9.5.sp, translate = false)
                }
            }
            PasswordActionRow(
                title = "Change Password",
                subtitle = "Use your current password to set a new one.",
                icon = Icons.Outlined.LockReset,
                accent = Color(0xFF1976D2),
            ) {
                // Opening either dialog clears the previous outcome, so an old success or error
                // line does not stay under a new attempt.
                dialogMode.value = "change"
                message.value = ""
            }
            PasswordActionRow(
                title = "Forgot Password",
                subtitle = "Reset from this signed-in device using your registered phone.",
                icon = Icons.Outlined.Key,
                accent = Brand.teal,
            ) {
                dialogMode.value = "reset"
                message.value = ""
            }
            // The colour is picked by text. A message containing "success" in any case, such as
            // "Password reset successfully.", is shown in teal, and anything else uses the error
            // colour.
            if (message.value.isNotBlank()) {
                UiText(
                    message.value,
                    color = if (message.value.contains("success", ignoreCase = true)) Brand.teal else MaterialTheme.colorScheme.error,
                    fontSize = 10.sp,
                    translate = false,
                )
            }
        }
    }

    // A blank mode means no dialog. The dialog closes by setting dialogMode back to blank, either
    // from onSuccess or from onDismiss, and onDismiss does that only while busy is false.
    if (dialogMode.value.isNotBlank()) {
        val mode = dialogMode.value
        // runUpdate is remembered against context and accountPrefs, so the lambda keeps its
        // identity across recompositions. The lambda's own mode parameter, not the outer val,
        // picks the repository call.
        PasswordUpdateDialog(
            mode = mode,
            phone = phone,
            accountPrefs = accountPrefs,
            busy = busy.value,
            onBusy = { busy.value = it },
            onDismiss = { if (!busy.value) dialogMode.value = "" },
            onSuccess = {
                message.value = it
                dialogMode.value = ""
            },
            runUpdate = remember(context, accountPrefs) {
                { mode, current, registeredPhone, next ->
                    val repo = AccountRepository(context)
                    // In reset mode the username comes from the stored preferences, with empty as
                    // the default when absent, and the current-password argument is not passed on.
                    // In change mode the registered-phone argument is not passed on.
                    if (mode == "reset") {
                        repo.resetPasswordFromSignedInProfile(
                            username = accountPrefs.getString("username", "") ?: "",
                            phone = registeredPhone,
                            newPassword = next,
                        )
                    } else {
                        // An exception thrown by either repository call reaches the dialog's
                        // runCatching and becomes its error text.
                        repo.changePassword(current, next)
                    }
                }
            },
            scope = scope,
        )
    }
}

/**
 * This row holds no state. The whole Surface is clickable and forwards the tap unchanged, and
 * accent tints both the icon and a faint circle behind it.
 */
@Composable
private fun PasswordActionRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    accent: Color,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(13.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.2f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 11.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The accent at 9% alpha fills the 30dp circle, so the 17dp icon in the full accent
            // colour stands out against it.
            Box(
                modifier = Modifier.size(30.dp).background(accent.copy(alpha = 0.09f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                UiIcon(icon, null, modifier = Modifier.size(17.dp), tint = accent)
            }
            Spacer(Modifier.width(9.dp))
            Column(modifier = Modifier.weight(1f)) {
                UiText(title, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                UiText(subtitle, color = Brand.muted, fontSize = 9.sp, translate = false)
            }
            UiIcon(Icons.Outlined.ChevronRight, null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * The form state is keyed by mode, so switching between change and reset starts with empty fields.
 * busy comes from the caller and disables every input and both buttons. submitting guards against
 * repeat submits within this composition.
 */
@Composable
private fun PasswordUpdateDialog(
    mode: String,
    phone: String,
    accountPrefs: SharedPreferences,
    busy: Boolean,
    onBusy: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    onSuccess: (String) -> Unit,
    runUpdate: suspend (String, String, String, String) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
) {
    val context = LocalContext.current
    val reset = mode == "reset"
    // Keying on mode drops anything typed for the other mode. Being saveable, these values survive
    // configuration changes while the dialog stays open.
    val currentPassword = rememberSaveable(mode) { mutableStateOf("") }
    val newPassword = rememberSaveable(mode) { mutableStateOf("") }
    val confirmPassword = rememberSaveable(mode) { mutableStateOf("") }
    val recoveryPhone = rememberSaveable(mode) { mutableStateOf("") }
    val appPin = rememberSaveable(mode) { mutableStateOf("") }
    val error = rememberSaveable(mode) { mutableStateOf("") }
    // submitting is not saveable, so it starts false again whenever the dialog is recreated.
    val submitting = remember { mutableStateOf(false) }
    // The username is read on every recomposition and is displayed only in reset mode.
    val username = accountPrefs.getString("username", "") ?: ""
    // hasAppPin is computed once per mode. It decides whether the PIN field appears and whether a
    // PIN is required and checked.
    val hasAppPin = remember(mode) { AppSecurityStore.hasPin(context) }

    OneHealthMessageDialog(
        onDismiss = onDismiss,
        icon = {
            UiIcon(
                if (reset) Icons.Outlined.Key else Icons.Outlined.LockReset,
                null,
                modifier = Modifier.size(28.dp),
                tint = Brand.teal,
            )
        },
        title = {
            UiText(if (reset) "Forgot Password" else "Change Password", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        },
        confirmButton = {
            Button(
                enabled = !busy,
                onClick = {
                    if (submitting.value) return@Button
                    error.value = when {
                        // Checks run top to bottom and the first failing one wins. For example, in
                        // change mode with a 5-character current password and mismatched new
                        // passwords, only "Enter your current password." is shown.
                        !reset && currentPassword.value.length < 6 -> "Enter your current password."
                        reset && recoveryPhone.value.isBlank() -> "Enter the phone number registered to this account."
                        // Spaces and hyphens are removed from both numbers before comparing, so
                        // "012-345 678" matches "012345678". Other characters such as "+" or
                        // brackets are compared as typed.
                        reset && phone.isNotBlank() && recoveryPhone.value.replace(" ", "").replace("-", "") != phone.replace(" ", "").replace("-", "") -> "Registered phone number does not match this profile."
                        // The PIN field already keeps only digits and at most 6 of them, so a
                        // length of exactly 6 means a full PIN was entered.
                        reset && hasAppPin && appPin.value.length != 6 -> "Enter your 6-digit App PIN."
                        // This rule applies in both modes. There is no upper limit here because
                        // each password field is already cut to 128 characters on input.
                        newPassword.value.length < 6 -> "New password must be at least 6 characters."
                        newPassword.value != confirmPassword.value -> "New passwords do not match."
                        else -> ""
                    }
                    if (error.value.isNotBlank()) return@Button
                    if (reset && hasAppPin && !AppSecurityStore.verifyPin(context, appPin.value)) {
                        // The PIN is verified only after every field check passes and before any
                        // coroutine starts, so a wrong PIN never reaches runUpdate.
                        error.value = "App PIN is incorrect."
                        return@Button
                    }
                    submitting.value = true
                    scope.launch {
                        // submitting is set before launching, so a second tap in the same frame,
                        // before recomposition disables the button, is ignored.
                        onBusy(true)
                        // runCatching turns any exception from runUpdate into the error text. On
                        // success, busy and submitting are cleared before onSuccess closes the
                        // dialog, so the card is not left busy for the next dialog.
                        runCatching {
                            // Field values are read when the coroutine runs, and all three text
                            // arguments are passed in every mode. The card's lambda decides which
                            // of them the repository receives.
                            runUpdate(mode, currentPassword.value, recoveryPhone.value, newPassword.value)
                            onBusy(false)
                            submitting.value = false
                            onSuccess(if (reset) "Password reset successfully." else "Password changed successfully.")
                        }.onFailure {
                            // A null exception message falls back to the generic text. The dialog
                            // stays open with its fields intact, so the user can retry once busy
                            // clears.
                            error.value = it.message ?: "Password update failed"
                            onBusy(false)
                            submitting.value = false
                        }
                    }
                },
            ) {
                // The spinner follows busy rather than submitting, so it appears only after
                // onBusy(true) has recomposed the caller.
                if (busy) {
                    CircularProgressIndicator(Modifier.size(15.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(6.dp))
                }
                UiText(if (reset) "Reset Password" else "Change Password")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                // Cancel is disabled while busy. The onDismiss handed to OneHealthMessageDialog is
                // the same busy-guarded callback from the card.
                UiText("Cancel")
            }
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                UiText(
                    if (reset)
                        "Reset your password from this signed-in device. Confirm the registered phone number, then choose a new password."
                    else
                        "Enter your current password and choose a new password with at least 6 characters.",
                    color = Brand.muted,
                    fontSize = 10.5.sp,
                    translate = false,
                )
                if (reset) {
                    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f)) {
                        Column(modifier = Modifier.fillMaxWidth().padding(10.dp)) {
                            UiText("Username", color = Brand.muted, fontSize = 9.sp)
                            UiText(username, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, translate = false)
                        }
                    }
                    // The phone field keeps any characters up to 20. Spaces and hyphens are
                    // ignored later, only when matching against the profile phone.
                    AppTextField(
                        value = recoveryPhone.value,
                        onValueChange = { recoveryPhone.value = it.take(20); error.value = "" },
                        label = { UiText("Registered phone number") },
                        singleLine = true,
                        enabled = !busy,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    if (hasAppPin) {
                        // Non-digits are dropped and the input is cut to 6. For example, typing
                        // "12a345678" leaves "123456".
                        AppTextField(
                            value = appPin.value,
                            onValueChange = { appPin.value = it.filter(Char::isDigit).take(6); error.value = "" },
                            label = { UiText("App PIN") },
                            singleLine = true,
                            enabled = !busy,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                } else {
                    // Every edit clears the error, so a shown message disappears as soon as the
                    // user starts correcting any field.
                    AppTextField(
                        value = currentPassword.value,
                        onValueChange = { currentPassword.value = it.take(128); error.value = "" },
                        label = { UiText("Current password") },
                        singleLine = true,
                        enabled = !busy,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                AppTextField(
                    value = newPassword.value,
                    onValueChange = { newPassword.value = it.take(128); error.value = "" },
                    label = { UiText("New password") },
                    singleLine = true,
                    enabled = !busy,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                AppTextField(
                    value = confirmPassword.value,
                    onValueChange = { confirmPassword.value = it.take(128); error.value = "" },
                    label = { UiText("Confirm new password") },
                    singleLine = true,
                    enabled = !busy,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Validation, PIN and update failures all share this single line, which shows only
                // the latest error.
                if (error.value.isNotBlank()) {
                    UiText(error.value, color = MaterialTheme.colorScheme.error, fontSize = 10.sp, translate = false)
                }
                // This note appears under the same condition as the PIN field, which is checked by
                // the local verifyPin call above.
                if (reset && hasAppPin) {
                    UiText("Your App PIN is verified only on this phone and is not sent to the OneHealth server.", color = Brand.muted, fontSize = 9.sp, translate = false)
                }
            }
        },
    )
}
