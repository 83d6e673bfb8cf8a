/*
 * Compose UI for app locking: a full-screen gate that unlocks with a 6-digit PIN or the phone's
 * biometric prompt, and a settings section that sets or changes the PIN and turns App Lock and
 * biometric unlock on or off. Both read and write through AppSecurityStore and keep local Compose
 * state in step with each write they make. The settings enforce an order: turning on App Lock
 * without a PIN opens the PIN dialog first, and the biometric switch is disabled until biometrics
 * are available and App Lock is on.
 */
package com.example.onehealth.core.security

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.ui.AppTextField

/**
 * Gate screen that calls onUnlocked after a correct PIN or a successful biometric prompt, and
 * otherwise shows the failure text in red under the controls.
 */
@Composable
fun AppUnlockScreen(onUnlocked: () -> Unit) {
    val context = LocalContext.current
    val activity = context as? Activity
    // PIN and message use rememberSaveable, so typed digits and the last error survive rotation
    // and other configuration changes.
    var pin by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }
    // Availability is cached per context, while the enabled flag is re-read from the store on
    // every recomposition.
    val biometricAvailable = remember(context) { AppSecurityStore.canUseBiometric(context) }
    val biometricEnabled = AppSecurityStore.biometricEnabled(context)
    // Keyed on Unit, so the biometric prompt opens automatically once when the screen enters
    // composition and not again on recomposition.
    LaunchedEffect(Unit) {
        if (biometricEnabled && biometricAvailable) {
            unlockWithBiometric(activity, biometricAvailable, biometricEnabled, onUnlocked) {
                message = it
            }
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Surface(shape = MaterialTheme.shapes.extraLarge, color = Brand.teal.copy(alpha = .1f)) {
                Icon(Icons.Default.Lock, contentDescription = null, tint = Brand.teal, modifier = Modifier.padding(24.dp).size(52.dp))
            }
            UiText("Unlock OneHealth", fontSize = 24.sp, fontWeight = FontWeight.Bold)
            UiText("Use your fingerprint, face, or 6-digit OneHealth PIN.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            AppTextField(
                pin,
                { pin = it.filter(Char::isDigit).take(6); message = "" },
                Modifier.fillMaxWidth(),
                label = { UiText("6-digit PIN") },
                leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
            )
            // The store check runs only when exactly six digits are entered, because the button is
            // disabled for any other length.
            Button(
                {
                    if (AppSecurityStore.verifyPin(context, pin)) onUnlocked() else message = "Incorrect PIN."
                },
                Modifier.fillMaxWidth(),
                enabled = pin.length == 6,
            ) { UiText("Unlock with PIN") }
            // The manual retry button appears only when the automatic prompt would also have run,
            // so a dismissed prompt can be reopened.
            if (biometricEnabled && biometricAvailable) {
                OutlinedButton({
                    unlockWithBiometric(activity, biometricAvailable, biometricEnabled, onUnlocked) { message = it }
                }, Modifier.fillMaxWidth()) {
                    UiText("Use fingerprint / face")
                }
            }
            if (message.isNotBlank()) UiText(message, color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Shared guard for both biometric entry points. It returns without a message when any flag is
 * false or the context is not an Activity, since authenticate needs an Activity.
 */
private fun unlockWithBiometric(
    activity: Activity?,
    biometricAvailable: Boolean,
    biometricEnabled: Boolean,
    onUnlocked: () -> Unit,
    onMessage: (String) -> Unit
) {
    if (activity == null || !biometricAvailable || !biometricEnabled) return
    AppSecurityStore.authenticate(activity, onUnlocked, onMessage)
}

/**
 * Settings rows for App Lock, PIN and biometric unlock, plus a PIN dialog whose save path updates
 * both the store and the row state.
 */
@Composable
fun SecuritySettings() {
    val context = LocalContext.current
    val activity = context as? Activity
    // Uses plain remember, so these values are loaded from the store once and then changed only by
    // this composable's own handlers.
    var hasPin by remember { mutableStateOf(AppSecurityStore.hasPin(context)) }
    var lockEnabled by remember { mutableStateOf(AppSecurityStore.appLockEnabled(context)) }
    var biometricEnabled by remember { mutableStateOf(AppSecurityStore.biometricEnabled(context)) }
    val biometricAvailable = remember(context) { AppSecurityStore.canUseBiometric(context) }
    var showPinDialog by rememberSaveable { mutableStateOf(false) }
    var status by rememberSaveable { mutableStateOf("") }

    Spacer(Modifier.height(22.dp))
    UiText("Security", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    UiText("Protect OneHealth with a 6-digit PIN and your phone's fingerprint or face.", color = MaterialTheme.colorScheme.onSurfaceVariant)

    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            UiText("App Lock", fontWeight = FontWeight.SemiBold)
            UiText(if (lockEnabled) "Required when OneHealth is reopened." else "Off", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
        // Switching on with no PIN opens the dialog and writes nothing, so the switch stays off
        // until a PIN is saved. Switching off also resets the local biometric switch.
        Switch(lockEnabled, { enable ->
            if (enable && !hasPin) showPinDialog = true
            else {
                AppSecurityStore.setAppLockEnabled(context, enable)
                lockEnabled = enable
                if (!enable) biometricEnabled = false
            }
        })
    }

    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            UiText("6-digit PIN", fontWeight = FontWeight.SemiBold)
            UiText(if (hasPin) "PIN is configured on this device." else "Set a PIN for fallback unlock.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
        OutlinedButton({ showPinDialog = true }) { UiText(if (hasPin) "Change PIN" else "Set PIN") }
    }

    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            UiText("Fingerprint / Face Unlock", fontWeight = FontWeight.SemiBold)
            // Missing biometrics is checked before App Lock, so a phone with no enrolled biometric
            // shows that hint even while the lock is off.
            UiText(when {
                !biometricAvailable -> "No enrolled biometric is available on this phone."; !lockEnabled -> "Enable App Lock first."; else -> "Use Android biometric authentication to unlock OneHealth."
            }, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
        // Turning biometrics on needs a successful prompt first. The store flag is written only in
        // the success callback, and a failure text goes to status. With no Activity, nothing
        // happens.
        Switch(
            biometricEnabled,
            { enable ->
                if (!enable) {
                    AppSecurityStore.setBiometricEnabled(context, false)
                    biometricEnabled = false
                } else activity?.let {
                    AppSecurityStore.authenticate(it, { AppSecurityStore.setBiometricEnabled(context, true); biometricEnabled = true; status = "Biometric unlock enabled." }, { status = it })
                }
            },
            enabled = biometricAvailable && lockEnabled,
        )
    }
    if (status.isNotBlank()) UiText(status, color = Brand.teal, fontSize = 11.sp)

    // The dialog's fields are remembered inside this block, so they are dropped when it closes and
    // start empty each time it reopens.
    if (showPinDialog) {
        var current by rememberSaveable { mutableStateOf("") }
        var next by rememberSaveable { mutableStateOf("") }
        var confirm by rememberSaveable { mutableStateOf("") }
        var error by rememberSaveable { mutableStateOf("") }
        AlertDialog(
            { showPinDialog = false },
            confirmButton = { Button({
                // Checks run in order and the first failure wins. The current PIN is checked only
                // when one exists. For example, with no PIN, next "12345" gives the length error,
                // and next "123456" with confirm "123457" gives the mismatch error.
                error = when {
                    hasPin && !AppSecurityStore.verifyPin(context, current) -> "Current PIN is incorrect."
                    next.length != 6 -> "PIN must be exactly 6 digits."; next != confirm -> "PINs do not match."; else -> ""
                }
                // On success it stores the PIN and updates the row state: the PIN is marked set,
                // the lock switch shows on and the dialog closes. The lock flag is not written to
                // the store here.
                if (error.isBlank()) { AppSecurityStore.setPin(context, next); hasPin = true; lockEnabled = true; showPinDialog = false; status = "6-digit PIN saved. App Lock is enabled." }
            }) { UiText("Save PIN") } },
            dismissButton = { TextButton({ showPinDialog = false }) { UiText("Cancel") } },
            icon = { Icon(Icons.Default.Lock, contentDescription = null) },
            title = { UiText(if (hasPin) "Change 6-digit PIN" else "Set 6-digit PIN") },
            text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The current-PIN field is shown only when changing an existing PIN, which matches
                // the hasPin check in the validation above.
                if (hasPin) AppTextField(current, { current = it.filter(Char::isDigit).take(6); error = "" }, label = { UiText("Current PIN") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true)
                AppTextField(next, { next = it.filter(Char::isDigit).take(6); error = "" }, label = { UiText("New 6-digit PIN") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true)
                AppTextField(confirm, { confirm = it.filter(Char::isDigit).take(6); error = "" }, label = { UiText("Confirm PIN") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true)
                if (error.isNotBlank()) UiText(error, color = MaterialTheme.colorScheme.error)
            } }
        )
    }
}
