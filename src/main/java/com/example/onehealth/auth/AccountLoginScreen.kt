/*
 * Renders the account sign-in screen: a username and password form, a Google sign-in button, a
 * vehicle-login entry point, and a tab that starts account creation. When sign-in is refused
 * because the account hit its device limit, the screen offers a dialog that lists the signed-in
 * devices and can revoke them. AccountLoginScreen owns every piece of screen state as MutableState
 * holders and passes them down to AccountLoginContent, DeviceManagerContent and the helper
 * functions, which read and write them in place. Control runs from the form buttons to
 * submitAccountForm or to the registration flow. When the message is non-blank, a footer appears;
 * when deviceLimitBlocked is set, refreshDeviceSessions opens the dialog, and revokeDeviceSession
 * clears the block on success. The remaining composables draw decoration: the hero art, the rings
 * mark, badges and tabs.
 */
package com.example.onehealth.auth

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhonelinkOff
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Medication
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Pets
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.R
import com.example.onehealth.core.i18n.LocalLanguage
import com.example.onehealth.core.i18n.LocalSetLanguage
import com.example.onehealth.core.i18n.LocalSetLanguageBarVisible
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.ui.AppTextField
import com.example.onehealth.ui.RecoveryEmailButton
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry composable of the screen. Form fields and mode flags use rememberSaveable, so they are
 * restored after a configuration change. The in-flight flags, messages, provider probe result and
 * device list use plain remember, so they start fresh when the activity is recreated.
 */
@Composable
fun AccountLoginScreen(
    onSignedIn: () -> Unit,
    onVehicleLogin: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so recompositions reuse one repository built from this context instead of
    // constructing a new one each time.
    val repo = remember { AccountRepository(context) }
    val setLanguageBarVisible = LocalSetLanguageBarVisible.current
    val lang = LocalLanguage.current
    val setLanguage = LocalSetLanguage.current
    // The language bar is shown while this screen is in composition and hidden again when it
    // leaves, including when the registration branch below replaces it.
    DisposableEffect(Unit) { setLanguageBarVisible(true); onDispose { setLanguageBarVisible(false) } }
    val createMode = rememberSaveable { mutableStateOf(false) }
    val username = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val name = rememberSaveable { mutableStateOf("") }
    val phone = rememberSaveable { mutableStateOf("") }
    val showPassword = rememberSaveable { mutableStateOf(false) }
    // busy guards every network action: buttons check it so a second submit or Google attempt
    // cannot start while one is running.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val googleEnabled = remember { mutableStateOf(true) }
    // Set when a sign-in is refused for the device limit; it switches the footer from plain
    // message text to the manage-devices button.
    val deviceLimitBlocked = remember { mutableStateOf(false) }
    val showDeviceManager = remember { mutableStateOf(false) }
    val deviceManagerBusy = remember { mutableStateOf(false) }
    val deviceManagerMessage = remember { mutableStateOf("") }
    // Filled by refreshDeviceSessions and trimmed by revokeDeviceSession; DeviceManagerContent
    // renders one row per entry.
    val deviceSessions = remember { mutableStateOf<List<AccountDeviceSession>>(emptyList()) }
    // A new account first goes through the registration steps; their last step creates it.
    val registering = rememberSaveable { mutableStateOf(false) }
    // Returning early means the provider probe, the form and the dialog below are not composed
    // while registering. When registering turns false again, the LaunchedEffect re-enters
    // composition and the probe runs anew.
    if (registering.value) {
        // The draft's name and phone are copied into the saved state before submitting, because
        // submitAccountForm reads them from those holders rather than from the draft.
        RegistrationFlow(name.value, phone.value, onBack = { registering.value = false }) { draft ->
            name.value = draft.name
            phone.value = draft.phone
            // Clearing registering first puts the form back on screen, so its busy spinner and
            // message show the outcome of the submit launched next.
            registering.value = false
            scope.launch {
                submitAccountForm(repo, context, lang, busy, message, deviceLimitBlocked, createMode, username, password, name, phone, onSignedIn)
            }
        }
        return
    }
    // Ask the server which sign-in providers are available; up to three attempts,
    // 700 ms apart. On a failed probe the Google option keeps its current state.
    LaunchedEffect(Unit) {
        // attemptIndex runs 0, 1, 2 and the delay follows only the first two failures, so a fully
        // failing probe waits 700 + 700 = 1400 ms in total plus the time of the three calls.
        repeat(3) { attemptIndex ->
            val connections = runCatching { repo.accountConnections() }.getOrNull()
            if (connections != null) {
                // Google stays enabled only when providers.google is exactly true. A response
                // without "providers" or without the key yields null, and null == true is false,
                // so the button is disabled.
                googleEnabled.value = connections.optJSONObject("providers")?.optBoolean("google") == true
                // The first response that arrives ends the retries, whether it enables Google or
                // not.
                return@LaunchedEffect
            }
            if (attemptIndex < 2) delay(700)
        }
    }
    // Built once here and handed to every text field so all of them share the same translucent
    // containers and teal focus styling.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = Color.White.copy(alpha = 0.7f),
        unfocusedContainerColor = Color.White.copy(alpha = 0.62f),
        disabledContainerColor = Color.White.copy(alpha = 0.48f),
        cursorColor = Brand.teal,
        focusedBorderColor = Brand.teal,
        unfocusedBorderColor = Color(0xFF9AAAB6).copy(alpha = 0.78f),
        focusedLabelColor = Brand.teal,
        unfocusedLabelColor = Brand.muted,
    )
    // BoxWithConstraints exposes maxWidth and maxHeight, which AccountLoginContent uses to place
    // the header and form as fractions of the area left after the system bar insets.
    BoxWithConstraints(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        AccountLoginContent(
                lang, setLanguage, createMode, name, fieldColors, phone, username, password,
                scope, repo, context, onSignedIn, onVehicleLogin, message, deviceLimitBlocked,
                showPassword, busy, googleEnabled, deviceManagerBusy, showDeviceManager, deviceManagerMessage, deviceSessions, registering)
    }
    // Composed after the content so the dialog sits above the form. Outside taps and back only
    // close it when no device request is running.
    if (showDeviceManager.value) {
        AlertDialog(
            onDismissRequest = { if (!deviceManagerBusy.value) showDeviceManager.value = false },
            confirmButton = {},
            icon = { Icon(Icons.Default.Warning, contentDescription = null) },
            title = { Text(when {
                // Any language other than my, bn or zh gets the English title.
                lang == "my" -> "Device အရေအတွက် ပြည့်သွားပါပြီ"
                lang == "bn" -> "ডিভাইস স্লট পূর্ণ"
                lang == "zh" -> "设备名额已满"
                else -> "Device limit reached"
            }) },
            text = {
                DeviceManagerContent(
                        lang, deviceManagerBusy, deviceSessions, scope, repo, username, password,
                        deviceManagerMessage, deviceLimitBlocked, showDeviceManager, message)
            },
            dismissButton = { Button(enabled = !deviceManagerBusy.value, onClick = { showDeviceManager.value = false }) { Text(if (lang == "my") "\u1015\u102d\u1010\u103a\u101b\u1014\u103a" else "Close") } },
        )
    }
}

/**
 * Language switch pill: one chip per entry in the list, with the chip matching the current code
 * filled teal with bold white text. Tapping any chip, including the selected one, calls
 * setLanguage with its code.
 */
@Composable
private fun LanguageSelector(language: String, setLanguage: (String) -> Unit) {
    Row(
        modifier = Modifier.padding(horizontal = 2.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(1.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        UiIcon(Icons.Outlined.Language, if (language == "my") "ဘာသာစကား" else "Language", modifier = Modifier.padding(start = 4.dp).size(13.dp), tint = Brand.ink)
        Spacer(modifier = Modifier.width(1.dp))
        // The order of this list is the left-to-right order of the chips.
        listOf("en" to "English", "my" to "မြန်မာ").forEach { (code, label) ->
            Box(
                modifier = Modifier
                    .height(26.dp)
                    .background(if (language == code) Brand.teal else Color.Transparent, CircleShape)
                    .clickable { setLanguage(code) }
                    .padding(horizontal = 7.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(label, color = if (language == code) Color.White else Brand.muted, fontSize = 9.sp, fontWeight = if (language == code) FontWeight.Bold else FontWeight.Medium, lineHeight = 11.sp)
            }
        }
    }
}

/**
 * Leaving create mode clears the message and the device-limit flag, so an error or manage-devices
 * button from the other tab does not carry over. The typed fields are kept.
 */
private fun switchToLoginMode(
    createMode: MutableState<Boolean>,
    message: MutableState<String>,
    deviceLimitBlocked: MutableState<Boolean>,
) {
    setCreateMode(createMode, false)
    setMessage(message, "")
    setDeviceLimitBlocked(deviceLimitBlocked, false)
}

/**
 * Mirror of switchToLoginMode, entering create mode with the same clearing of message and
 * device-limit flag.
 */
private fun switchToCreateMode(
    createMode: MutableState<Boolean>,
    message: MutableState<String>,
    deviceLimitBlocked: MutableState<Boolean>,
) {
    setCreateMode(createMode, true)
    setMessage(message, "")
    setDeviceLimitBlocked(deviceLimitBlocked, false)
}

private fun onNameChanged(name: MutableState<String>, value: String) {
    // take(80) truncates longer input, such as a paste, instead of rejecting it.
    setName(name, value.take(80))
}

private fun onPhoneChanged(phone: MutableState<String>, value: String) {
    // Only the length is capped here; whether the text is a usable phone number is decided by
    // RegistrationRules.validPhone in the form's readiness check.
    setPhone(phone, value.take(24))
}

// Usernames keep only lowercase letters, digits and "_.-", at most 40 characters.
private fun onUsernameChanged(username: MutableState<String>, value: String) {
    // Lowercasing runs before the filter and uses Locale.ROOT, so the result does not depend on
    // the device locale. For example, "Ann Lee!" becomes "annlee" and "Dr.Who_1" becomes
    // "dr.who_1". isLetterOrDigit also accepts letters from non-Latin scripts.
    setUsername(username, value.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() || it in "_.-" }.take(40))
}

private fun onPasswordChanged(password: MutableState<String>, value: String) {
    // Passwords are capped at 128 characters and are otherwise stored as typed, spaces included;
    // the minimum of 6 is enforced by the button's readiness check.
    setPassword(password, value.take(128))
}

/**
 * Thin read accessors over the shared state holders; they add no logic, so reads here and direct
 * .value reads elsewhere see the same value.
 */
private fun currentName(name: MutableState<String>) = name.value
private fun currentPhone(phone: MutableState<String>) = phone.value
private fun currentUsername(username: MutableState<String>) = username.value
private fun currentPassword(password: MutableState<String>) = password.value
private fun currentMessage(message: MutableState<String>) = message.value
private fun isCreateMode(createMode: MutableState<Boolean>) = createMode.value
private fun isBusy(busy: MutableState<Boolean>) = busy.value
private fun isGoogleEnabled(googleEnabled: MutableState<Boolean>) = googleEnabled.value
private fun isShowPassword(showPassword: MutableState<Boolean>) = showPassword.value
/**
 * Matching write accessors. Each assignment to a MutableState triggers recomposition of every
 * reader.
 */
private fun setCreateMode(createMode: MutableState<Boolean>, value: Boolean) { createMode.value = value }
private fun setMessage(message: MutableState<String>, value: String) { message.value = value }
private fun setDeviceLimitBlocked(deviceLimitBlocked: MutableState<Boolean>, value: Boolean) { deviceLimitBlocked.value = value }
private fun setName(name: MutableState<String>, value: String) { name.value = value }
private fun setPhone(phone: MutableState<String>, value: String) { phone.value = value }
private fun setUsername(username: MutableState<String>, value: String) { username.value = value }
private fun setPassword(password: MutableState<String>, value: String) { password.value = value }
private fun setShowPassword(showPassword: MutableState<Boolean>, value: Boolean) { showPassword.value = value }

/**
 * Flips the shared showPassword flag that selects the password field's visual transformation. The
 * icon and description name the action a tap performs: "Hide password" while the text is visible.
 */
@Composable
private fun PasswordVisibilityToggle(showPassword: MutableState<Boolean>) {
    IconButton(onClick = { setShowPassword(showPassword, !isShowPassword(showPassword)) }) {
        UiIcon(if (isShowPassword(showPassword)) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility, if (isShowPassword(showPassword)) "Hide password" else "Show password", tint = Brand.muted)
    }
}

@Composable
private fun RowScope.signInButtonLabel(busy: MutableState<Boolean>, createMode: MutableState<Boolean>) {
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

@Composable
private fun RowScope.googleButtonLabel(googleEnabled: MutableState<Boolean>) {
    UiIcon(Icons.Outlined.Language, contentDescription = null, modifier = Modifier.size(19.dp), tint = Brand.teal)
    Spacer(modifier = Modifier.width(9.dp))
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
            // Disabled during a sign-in and during any device request, so a second device-list
            // load cannot be started from here while one is running.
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
                ManageDevicesLabel(language)
            }
        }
    }
}

// Loads the account's signed-in devices into the device manager.
private fun refreshDeviceSessions(
    language: String,
    scope: CoroutineScope,
    username: MutableState<String>,
    password: MutableState<String>,
    message: MutableState<String>,
    showDeviceManager: MutableState<Boolean>,
    deviceManagerBusy: MutableState<Boolean>,
    deviceManagerMessage: MutableState<String>,
    repo: AccountRepository,
    deviceSessions: MutableState<List<AccountDeviceSession>>,
) {
    // The device list call needs the credentials, so the list is not loaded until they pass
    // these minimum lengths (trimmed username at least 3, password at least 6).
    if (username.value.trim().length < 3 || password.value.length < 6) {
        // On short credentials, the dialog still opens, with this message instead of a list, so
        // the user sees why nothing loaded.
        deviceManagerMessage.value = if (language == "my") "Username နှင့် Password ကို အရင်ဖြည့်ပါ။" else "Enter your username and password first."
        showDeviceManager.value = true
        return
    }
    // The dialog opens and busy is set before the launch, so the first frame already shows the
    // loading spinner rather than an empty dialog.
    showDeviceManager.value = true
    deviceManagerBusy.value = true
    deviceManagerMessage.value = ""
    scope.launch {
        try {
            // optJSONArray yields null when "items" is missing or not an array; the loop bound
            // then becomes 0 and the result is an empty list.
            val array = repo.accountDevices(username.value, password.value).optJSONArray("items")
            val loaded = mutableListOf<AccountDeviceSession>()
            for (i in 0 until (array?.length() ?: 0)) {
                // Entries that are not JSON objects are skipped instead of failing the whole load.
                val item = array?.optJSONObject(i) ?: continue
                val id = item.optString("id")
                // Entries with a blank id are dropped, because revoking needs the id. Missing
                // label, created or expires fall back to "OneHealth device", 0 and 0; a created of
                // 0 later hides the sign-in time line.
                if (id.isNotBlank()) loaded.add(AccountDeviceSession(id, item.optString("label", "OneHealth device"), item.optLong("created", 0L), item.optLong("expires", 0L)))
            }
            // The whole list is replaced, so devices from an earlier load that are no longer
            // reported disappear.
            deviceSessions.value = loaded
            if (loaded.isEmpty()) deviceManagerMessage.value = if (language == "my") "လက်ရှိဝင်ထားသော Device မရှိပါ။" else "No active devices were found."
        } catch (e: Exception) {
            // The exception's own message is shown as-is when it has one; the localized text is
            // only the fallback for a null message.
            deviceManagerMessage.value = e.message ?: if (language == "my") "Device စာရင်း မရနိုင်ပါ။" else "Could not load signed-in devices."
        } finally {
            // In finally, so busy clears on success, empty result or failure alike, re-enabling
            // the dialog's buttons.
            deviceManagerBusy.value = false
        }
    }
}

// Content of the button that opens the device manager.
@Composable
private fun RowScope.ManageDevicesLabel(language: String) {
    // Positional arguments: icon, no content description, a 17 dp size and teal tint.
    UiIcon(
        Icons.Outlined.Devices, null, Modifier.size(17.dp), Brand.teal
    )
    Spacer(Modifier.width(6.dp))
    Text(
        if (language == "my") "ဝင်ထားသော Device များကို စီမံရန်" else "Manage signed-in devices",
        color = Brand.teal,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Alert dialog that wraps DeviceManagerContent under the "Signed-in devices" title, with an empty
 * confirm slot. Its visibility is owned by the caller through showDeviceManager.
 */
@Composable
private fun DeviceManagerDialog(
    scope: CoroutineScope,
    repo: AccountRepository,
    username: MutableState<String>,
    password: MutableState<String>,
    message: MutableState<String>,
    deviceSessions: MutableState<List<AccountDeviceSession>>,
    deviceManagerBusy: MutableState<Boolean>,
    deviceManagerMessage: MutableState<String>,
    deviceLimitBlocked: MutableState<Boolean>,
    showDeviceManager: MutableState<Boolean>,
    language: String
) {
    AlertDialog(
        // The dialog stays open while a device request is running.
        onDismissRequest = {
            if (!deviceManagerBusy.value) {
                showDeviceManager.value = false
            }
        },
        confirmButton = {},
        title = { SignedInDevicesTitle(language) },
        text = {
            DeviceManagerContent(
                language, deviceManagerBusy, deviceSessions, scope, repo, username, password,
                deviceManagerMessage, deviceLimitBlocked, showDeviceManager, message
            )
        }
    )
}

@Composable
private fun SignedInDevicesTitle(language: String) {
    Text(
        if (language == "my") "ဝင်ထားသော Device များ" else "Signed-in devices",
        color = Brand.ink,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun DeviceManagerContent(
    language: String,
    deviceManagerBusy: MutableState<Boolean>,
    deviceSessions: MutableState<List<AccountDeviceSession>>,
    scope: CoroutineScope,
    repo: AccountRepository,
    username: MutableState<String>,
    password: MutableState<String>,
    deviceManagerMessage: MutableState<String>,
    deviceLimitBlocked: MutableState<Boolean>,
    showDeviceManager: MutableState<Boolean>,
    message: MutableState<String>
) {
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            if (language == "my") {
                "မရှိတော့သောဖုန်းကို Remove လုပ်ပါ။ Remove လုပ်ပြီးသည်နှင့် ဒီဖုန်းကနေ Sign in ပြန်ဝင်နိုင်ပါမယ်။"
            } else {
                "Remove a phone you no longer have. That device will be signed out immediately."
            },
            color = Brand.muted,
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
        // The large spinner row appears only for a load with nothing to show yet; once rows exist,
        // a running request shows the thin bar at the bottom instead.
        if (deviceManagerBusy.value && deviceSessions.value.isEmpty()) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Brand.teal,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(9.dp))
                Text(
                    if (language == "my") "Device စာရင်း ရယူနေပါသည်…" else "Loading devices…",
                    color = Brand.muted,
                    fontSize = 12.sp
                )
            }
        }
        deviceSessions.value.forEach { session ->
            // Show only the device part of a "account / device" label.
            val label = if (session.label.contains(" / ")) {
                // substringAfterLast keeps only the text after the last separator, e.g. "owner /
                // kitchen phone" becomes "kitchen phone" and "a / b / c" becomes "c". Labels
                // without the separator, the "OneHealth device" default included, get the generic
                // "previous device" text.
                session.label.substringAfterLast(" / ").trim()
            } else {
                if (language == "my") "ယခင် OneHealth Device" else "Previous OneHealth device"
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = Color(0xFFF5FBFB),
                border = BorderStroke(1.dp, Brand.teal.copy(alpha = 0.18f))
            ) {
                AccountLoginDeviceRow(
                    session, label, language, scope, deviceManagerBusy, deviceManagerMessage, repo,
                    username, password, deviceSessions, deviceLimitBlocked, showDeviceManager, message
                )
            }
        }
        // Shown in the error color for every non-blank value, including the "no active devices"
        // and "enter your username first" notices.
        if (deviceManagerMessage.value.isNotBlank()) {
            Text(
                deviceManagerMessage.value,
                color = MaterialTheme.colorScheme.error,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
        }
        // Appears during a revoke or a reload while rows are already listed; the rows stay visible
        // underneath.
        if (deviceManagerBusy.value && deviceSessions.value.isNotEmpty()) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = Brand.teal
            )
        }
    }
}

// Padded column that lays out the glass panel's content.
@Composable
private fun AuthGlassPanelColumn(
    content: @Composable ColumnScope.() -> Unit
) {
    // Shared padding and 14 dp spacing for panel content; the caller's content lambda runs in this
    // Column's scope.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

@Composable
private fun AuthTechHero() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(278.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Pushed 34 dp beyond the end edge and 18 dp up, so the circle overhangs the right side.
        Box(
            modifier = Modifier
                .size(230.dp)
                .align(Alignment.CenterEnd)
                .offset(x = 34.dp, y = (-18).dp)
                .background(Color(0xFF00CDB8).copy(alpha = 0.10f), CircleShape)
        )
        Box(
            modifier = Modifier
                .size(170.dp)
                .align(Alignment.CenterStart)
                .offset(x = (-54).dp, y = 72.dp)
                .background(Color(0xFF2C9CF4).copy(alpha = 0.10f), CircleShape)
        )
        // Frosted 132 dp card holding the spark mark, inset 58 dp from the end so it sits left of
        // the icon tiles.
        Surface(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 58.dp)
                .size(132.dp),
            shape = RoundedCornerShape(36.dp),
            color = Color.White.copy(alpha = 0.73f),
            shadowElevation = 13.dp,
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.9f))
        ) {
            Box(
                modifier = Modifier.padding(26.dp),
                contentAlignment = Alignment.Center
            ) {
                // sparkOnly = true draws only the four-point spark, at its larger radius of 0.42
                // of the canvas's smaller side.
                AiHealthRingsMark(main = false, sparkOnly = true, streakOnly = false)
            }
        }

        // Four icon tiles scattered around the card; each modifier sets alignment first and then
        // padding or offset to nudge the tile off that anchor.
        AuthHeroIcon(
            icon = Icons.Outlined.Medication,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 24.dp, end = 20.dp)
        )
        AuthHeroIcon(
            icon = Icons.Outlined.MonitorHeart,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 12.dp)
                .offset(y = 58.dp)
        )
        AuthHeroIcon(
            icon = Icons.Outlined.PersonOutline,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 96.dp, bottom = 28.dp)
        )
        AuthHeroIcon(
            icon = Icons.Outlined.LocalHospital,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 12.dp, end = 124.dp)
        )

        // Three small translucent dots on the left side, purely decorative.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 18.dp, top = 24.dp)
                .size(18.dp)
                .background(Color.White.copy(alpha = 0.92f), CircleShape)
        )
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 44.dp)
                .size(10.dp)
                .background(Color.White.copy(alpha = 0.72f), CircleShape)
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 20.dp, bottom = 30.dp)
                .size(14.dp)
                .background(Color(0xFF23D0C2).copy(alpha = 0.62f), CircleShape)
        )
    }
}

/**
 * Dark ink used for the hero icon tint at 80% alpha.
 */
private val TechInk1E293B = Color(0xFF1E293B)

// The OneHealth rings mark: an outer streak ring, an inner ring and a four-point spark. sparkOnly
// draws the spark alone, streakOnly the streak alone; main draws thicker strokes.
@Composable
private fun AiHealthRingsMark(main: Boolean, sparkOnly: Boolean, streakOnly: Boolean) {
    Canvas(Modifier.fillMaxSize()) {
        // Stroke width scales with the canvas's smaller side. For a 100 px canvas, it is 10 px
        // when main and 7 px otherwise, and round caps soften the arc ends.
        val stroke = Stroke(width = size.minDimension * if (main) 0.10f else 0.07f, cap = StrokeCap.Round)
        if (!sparkOnly) {
            // The arc's box is inset by half the stroke on each side, so the stroke stays inside
            // the canvas. It starts at -90 degrees, the top, and sweeps 300 degrees clockwise,
            // leaving a 60 degree gap before the top.
            drawArc(Color(0xFF00CDB8), -90f, 300f, false, Offset(stroke.width / 2, stroke.width / 2), Size(size.width - stroke.width, size.height - stroke.width), style = stroke)
            // The inner ring is centered with a radius of 0.28 of the smaller side, 28 px on a 100
            // px canvas.
            if (!streakOnly) drawCircle(Color(0xFF2C9CF4), size.minDimension * 0.28f, style = stroke)
        }
        // With both sparkOnly and streakOnly true, neither branch runs and the canvas stays empty.
        if (!streakOnly) {
            // Alone, the spark spans 0.42 of the smaller side. With the rings, it shrinks to 0.14,
            // 14 px on a 100 px canvas, so it fits inside the 28 px inner ring.
            val r = size.minDimension * if (sparkOnly) 0.42f else 0.14f
            val c = center
            drawPath(Path().apply {
                // Four quadratic curves run top → right → bottom → left → top. Each uses the
                // center as its control point, so every edge bows inward and the shape becomes a
                // four-point star.
                moveTo(c.x, c.y - r)
                quadraticTo(c.x, c.y, c.x + r, c.y)
                quadraticTo(c.x, c.y, c.x, c.y + r)
                quadraticTo(c.x, c.y, c.x - r, c.y)
                quadraticTo(c.x, c.y, c.x, c.y - r)
                close()
            }, Color(0xFF00A8B8))
        }
    }
}

@Composable
private fun AuthHeroIcon(
    icon: ImageVector,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.size(54.dp),
        shape = RoundedCornerShape(17.dp),
        color = Color.White.copy(alpha = 0.78f),
        shadowElevation = 5.dp
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = TechInk1E293B.copy(alpha = 0.80f),
                modifier = Modifier.size(26.dp)
            )
        }
    }
}

// Content of AuthHeroIcon: the icon centered inside its frame.
@Composable
private fun AuthHeroIconContent(icon: ImageVector) {
    // Teal 27 dp icon centered in whatever frame the caller supplies.
    Box(contentAlignment = Alignment.Center) {
        UiIcon(icon, null, modifier = Modifier.size(27.dp), tint = Brand.Teal)
    }
}

@Composable
private fun AuthModeTab(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(42.dp),
        shape = RoundedCornerShape(13.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) MaterialTheme.colorScheme.surface else Color.Transparent,
            contentColor = if (selected) Brand.Teal else Brand.Muted,
        ),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = if (selected) 2.dp else 0.dp,
        ),
        contentPadding = PaddingValues(horizontal = 8.dp),
    ) {
        UiText(
            label,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

@Composable
private fun TrustBadge(icon: ImageVector, label: String, modifier: Modifier = Modifier) {
    FrostedPill(modifier = modifier) {
        UiIcon(icon, null, modifier = Modifier.size(14.dp), tint = Brand.Teal)
        Spacer(Modifier.width(5.dp))
        UiText(label, color = Brand.Muted, fontSize = 9.5.sp, fontWeight = FontWeight.Medium)
    }
}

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
    // Checked again here, not only through the disabled button, because a second tap can land
    // before recomposition disables it; this keeps two revokes from overlapping.
    if (deviceManagerBusy.value) return
    deviceManagerBusy.value = true
    deviceManagerMessage.value = ""
    scope.launch {
        try {
            // If this call throws, nothing below runs: the list, the block flag and the dialog
            // stay as they were.
            repo.revokeAccountDevice(
                username.value,
                password.value,
                session.id
            )
            // The revoked entry is removed locally by id instead of reloading the list from the
            // server.
            deviceSessions.value = deviceSessions.value.filterNot { it.id == session.id }
            deviceLimitBlocked.value = false
            // The dialog closes and the success text moves to the main message. With
            // deviceLimitBlocked now false, the footer shows that text rather than the manage
            // button.
            showDeviceManager.value = false
            message.value = if (language == "my") {
                "ရွေးထားသော Device ကို Sign out လုပ်ပြီးပါပြီ။ ယခု ဒီဖုန်းမှ Sign in ပြန်လုပ်နိုင်ပါပြီ။"
            } else {
                "Device removed. You can sign in on this phone now."
            }
        } catch (e: Exception) {
            // The error goes to the dialog's own message, and the dialog stays open so the user
            // can retry.
            deviceManagerMessage.value = e.message
                ?: if (language == "my") {
                    "Device ကို Remove မလုပ်နိုင်ပါ။"
                } else {
                    "Could not remove this device."
                }
        } finally {
            // In finally, so busy clears on success or failure and the row buttons become usable
            // again.
            deviceManagerBusy.value = false
        }
    }
}

/*
 * Content of the account login screen: the background, the language switch,
 * the header, the mode tabs, the form fields and the sign-in actions.
 */
@Composable
private fun BoxWithConstraintsScope.AccountLoginContent(
    language: String,
    setLanguage: (String) -> Unit,
    createMode: MutableState<Boolean>,
    name: MutableState<String>,
    fieldColors: TextFieldColors,
    phone: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    scope: CoroutineScope,
    repo: AccountRepository,
    context: Context,
    onSignedIn: () -> Unit,
    onVehicleLogin: () -> Unit,
    message: MutableState<String>,
    deviceLimitBlocked: MutableState<Boolean>,
    showPassword: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    googleEnabled: MutableState<Boolean>,
    deviceManagerBusy: MutableState<Boolean>,
    showDeviceManager: MutableState<Boolean>,
    deviceManagerMessage: MutableState<String>,
    deviceSessions: MutableState<List<AccountDeviceSession>>,
    registering: MutableState<Boolean>,
) {
    // Drawn first, so everything else layers above it. FillBounds stretches the image to the exact
    // box size, which can change its aspect ratio.
    Image(
        painter = painterResource(id = R.drawable.auth_login_fixed_bg),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.FillBounds,
    )

    // Language pill pinned to the top-end corner, above the header and form.
    Surface(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(top = 7.dp, end = 10.dp),
        shape = CircleShape,
        color = Color.White.copy(alpha = 0.84f),
        shadowElevation = 3.dp,
        border = BorderStroke(0.8.dp, Color.White.copy(alpha = 0.92f)),
    ) {
        LanguageSelector(language, setLanguage)
    }

    // The header's top inset is a fraction of the height. At maxHeight 800 dp, it is 112 dp for
    // Burmese (0.140) and 94.4 dp otherwise (0.118). The end padding of 30% of the width keeps the
    // text off the right part of the background.
    Column(
        modifier = Modifier
            .align(Alignment.TopStart)
            .padding(
                start = 38.dp,
                top = maxHeight * if (language == "my") 0.140f else 0.118f,
                end = maxWidth * 0.30f
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Burmese uses two single-line texts at smaller sizes, with the first line shrinking
        // further in create mode; English uses one text that may wrap to two lines.
        if (language == "my") {
            Text(
                text = if (isCreateMode(createMode)) "OneHealth \u101e\u102d\u102f\u1037" else "\u1015\u103c\u1014\u103a\u101c\u100a\u103a",
                color = Color(0xFF063C4D),
                fontSize = if (isCreateMode(createMode)) 22.sp else 25.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 31.sp,
                maxLines = 1,
            )
            Text(
                text = "\u1000\u103c\u102d\u102f\u1006\u102d\u102f\u1015\u102b\u1010\u101a\u103a",
                color = Color(0xFF063C4D),
                fontSize = 25.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 35.sp,
                maxLines = 1,
            )
        } else {
            Text(
                text = if (isCreateMode(createMode)) "Join OneHealth" else "Welcome back",
                color = Color(0xFF063C4D),
                fontSize = 31.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 35.sp,
                maxLines = 2,
            )
        }
        Spacer(Modifier.height(if (language == "my") 4.dp else 6.dp))
        // Subtitle limited to 72% of the header width. The Burmese text uses a smaller font and
        // may take three lines instead of two.
        Text(
            text = if (isCreateMode(createMode)) {
                if (language == "my") {
                    "\u1001\u103b\u102d\u1010\u103a\u1006\u1000\u103a\u1011\u102c\u1038\u101e\u1031\u102c \u1000\u103b\u1014\u103a\u1038\u1019\u102c\u101b\u1031\u1038\u101d\u1014\u103a\u1006\u1031\u102c\u1004\u103a\u1019\u103e\u102f\u1019\u103b\u102c\u1038\u1021\u1010\u103d\u1000\u103a \u101c\u102f\u1036\u1001\u103c\u102f\u1036\u101e\u1031\u102c\u1021\u1000\u1031\u102c\u1004\u1037\u103a\u1010\u1005\u103a\u1001\u102f \u1016\u1014\u103a\u1010\u102e\u1038\u1015\u102b\u104b"
                } else {
                    "One secure account for connected care."
                }
            } else {
                if (language == "my") {
                    "\u101e\u1004\u1037\u103a OneHealth \u101d\u1014\u103a\u1006\u1031\u102c\u1004\u103a\u1019\u103e\u102f\u1019\u103b\u102c\u1038\u1000\u102d\u102f \u1006\u1000\u103a\u101c\u1000\u103a\u1021\u101e\u102f\u1036\u1038\u1015\u103c\u102f\u101b\u1014\u103a \u1021\u1000\u1031\u102c\u1004\u1037\u103a\u101d\u1004\u103a\u1015\u102b\u104b"
                } else {
                    "Sign in to continue to your connected care."
                }
            },
            modifier = Modifier.fillMaxWidth(0.72f),
            color = Color(0xFF476A75),
            fontSize = if (language == "my") 10.5.sp else 13.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = if (language == "my") 17.sp else 19.sp,
            maxLines = if (language == "my") 3 else 2,
        )
    }

    // The form area is sized from the constraints. For a 400×800 dp area, the side insets are 34
    // dp each, the top is 305.6 dp and the bottom is 48 dp.
    val formLeft = maxWidth * 0.085f
    val formRight = maxWidth * 0.085f
    val formTop = maxHeight * 0.382f
    val formBottom = maxHeight * 0.060f
    // Create mode shows two extra fields, so each field shrinks from 56 to 52 dp and the spacing
    // from 11 to 5 dp to fit more in the same height.
    val fieldHeight = if (isCreateMode(createMode)) 52.dp else 56.dp

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The spacer places the form's top at formTop; the weighted column below takes whatever
        // height remains.
        Spacer(Modifier.height(formTop))
        // Modifier order matters here. The padding comes first and clipToBounds after it, so
        // scrolled content is cut at the padded edge. imePadding comes before verticalScroll, so
        // the keyboard shrinks the scroll viewport and lower fields can scroll above it.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = formLeft, end = formRight, bottom = formBottom)
                .clipToBounds()
                .imePadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(if (isCreateMode(createMode)) 5.dp else 11.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Tab strip with two equally weighted tabs. Its inner padding tightens from 4 to 2 dp
            // in create mode.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFE9F7F7).copy(alpha = 0.72f), RoundedCornerShape(22.dp))
                    .padding(if (isCreateMode(createMode)) 2.dp else 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                AuthModeTab(
                    label = "Sign in",
                    selected = !isCreateMode(createMode),
                    modifier = Modifier.weight(1f),
                ) {
                    switchToLoginMode(
                        createMode,
                        message,
                        deviceLimitBlocked
                    )
                }
                AuthModeTab(
                    label = "Create account",
                    selected = isCreateMode(createMode),
                    modifier = Modifier.weight(1f),
                ) {
                    switchToCreateMode(
                        createMode,
                        message,
                        deviceLimitBlocked
                    )
                }
            }

            // Name and phone are only asked for when creating an account; switching tabs hides
            // them but keeps what was typed.
            if (isCreateMode(createMode)) {
                AppTextField(
                    currentName(name),
                    {
                        onNameChanged(
                            name,
                            it
                        )
                    },
                    Modifier.fillMaxWidth().height(fieldHeight),
                    label = { Text("Pet name or owner name") },
                    leadingIcon = { Icon(Icons.Outlined.Pets, null, tint = Brand.muted, modifier = Modifier.size(21.dp)) },
                    singleLine = true,
                    shape = RoundedCornerShape(21.dp),
                    colors = fieldColors
                )
                AppTextField(
                    currentPhone(phone),
                    {
                        onPhoneChanged(
                            phone,
                            it
                        )
                    },
                    Modifier.fillMaxWidth().height(fieldHeight),
                    label = { Text("Phone number") },
                    leadingIcon = { Icon(Icons.Outlined.Phone, null, tint = Brand.muted, modifier = Modifier.size(21.dp)) },
                    placeholder = { Text("Enter phone number", fontSize = 14.sp) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    shape = RoundedCornerShape(21.dp),
                    colors = fieldColors
                )
            }

            // Every keystroke passes through onUsernameChanged, so the field can only hold the
            // filtered, lowercased form.
            AppTextField(
                currentUsername(username),
                {
                    onUsernameChanged(
                        username,
                        it
                    )
                },
                Modifier.fillMaxWidth().height(fieldHeight),
                label = { Text("Username") },
                leadingIcon = { Icon(Icons.Outlined.Person, null, tint = Brand.muted, modifier = Modifier.size(21.dp)) },
                singleLine = true,
                shape = RoundedCornerShape(21.dp),
                colors = fieldColors
            )
            // The trailing toggle and the transformation below both read showPassword, so the icon
            // and the masking stay in step.
            AppTextField(
                currentPassword(password),
                {
                    onPasswordChanged(
                        password,
                        it
                    )
                },
                Modifier.fillMaxWidth().height(fieldHeight),
                label = { Text("Password") },
                leadingIcon = { Icon(Icons.Outlined.Lock, null, tint = Brand.muted, modifier = Modifier.size(21.dp)) },
                trailingIcon = {
                    PasswordVisibilityToggle(showPassword)
                },
                visualTransformation = if (isShowPassword(showPassword)) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                singleLine = true,
                shape = RoundedCornerShape(21.dp),
                colors = fieldColors
            )

            if (isCreateMode(createMode)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    UiIcon(
                        Icons.Outlined.Info,
                        null,
                        Modifier.size(14.dp),
                        Brand.muted
                    )
                    Spacer(Modifier.width(6.dp))
                    UiText(
                        "Password must be at least 6 characters.",
                        color = Brand.muted,
                        fontSize = 10.sp
                    )
                }
            }

            // The recovery-email action is offered only on the sign-in tab.
            if (!isCreateMode(createMode)) {
                RecoveryEmailButton(true)
            }

            // The button is enabled only when idle with a username of at least 3 and a password of
            // at least 6. For example, "abc" with "secret" is enough to sign in. Create mode also
            // needs a trimmed name of at least 2 and a phone accepted by
            // RegistrationRules.validPhone. No trim is needed on the username, because its filter
            // already strips spaces.
            val accountFormReady = !isBusy(busy) &&
                currentUsername(username).length >= 3 &&
                currentPassword(password).length >= 6 &&
                (
                    !isCreateMode(createMode) ||
                        (
                            currentName(name).trim().length >= 2 &&
                                RegistrationRules.validPhone(currentPhone(phone))
                            )
                    )
            Button(
                onClick = {
                    // A new account goes to the registration steps first.
                    if (isCreateMode(createMode)) registering.value = true else scope.launch {
                        // A sign-in goes straight to submitAccountForm, the same routine the
                        // registration flow calls at its end.
                        submitAccountForm(
                            repo,
                            context,
                            language,
                            busy,
                            message,
                            deviceLimitBlocked,
                            createMode,
                            username,
                            password,
                            name,
                            phone,
                            onSignedIn
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(Color(0xFF08C8A8), Color(0xFF00A8B8), Color(0xFF0A86E8))
                        ),
                        RoundedCornerShape(22.dp)
                    ),
                enabled = accountFormReady,
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    contentColor = Color.White,
                    disabledContainerColor = Color.Transparent,
                    disabledContentColor = Color.White.copy(alpha = 0.68f)
                )
            ) {
                signInButtonLabel(busy, createMode)
            }

            // Vehicle login appears only on the sign-in tab and is disabled while a sign-in is
            // running.
            if (!isCreateMode(createMode)) {
                val vehicleActionEnabled = !isBusy(busy)
                OutlinedButton(
                    onClick = onVehicleLogin,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp),
                    enabled = vehicleActionEnabled,
                    shape = RoundedCornerShape(20.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Color.White.copy(alpha = 0.68f),
                        contentColor = Brand.teal
                    ),
                    border = BorderStroke(1.dp, Color(0xFF9DB3C1).copy(alpha = 0.78f))
                ) {
                    Text("Vehicle login")
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HorizontalDivider(
                    Modifier.weight(1f),
                    color = Color(0xFFB7C8D2).copy(alpha = 0.72f)
                )
                UiText(
                    "or",
                    modifier = Modifier.padding(horizontal = 12.dp),
                    color = Brand.muted,
                    fontSize = 11.sp
                )
                HorizontalDivider(
                    Modifier.weight(1f),
                    color = Color(0xFFB7C8D2).copy(alpha = 0.72f)
                )
            }

            // Both conditions must hold: the provider probe enabled Google, and no other request
            // is running.
            val googleActionEnabled = isGoogleEnabled(googleEnabled) && !isBusy(
                busy,
            )
            OutlinedButton(
                onClick = {
                    scope.launch {
                        startGoogleSignIn(
                            repo,
                            context,
                            busy,
                            message
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                enabled = googleActionEnabled,
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color.White.copy(alpha = 0.68f),
                    contentColor = Brand.ink
                ),
                border = BorderStroke(1.dp, Color(0xFF9DB3C1).copy(alpha = 0.78f)),
            ) {
                googleButtonLabel(googleEnabled)
            }

            // message carries both errors and notices, such as the success text set by
            // revokeDeviceSession; any non-blank value brings up the footer.
            val errorMessage = currentMessage(message)
            if (!errorMessage.isBlank()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White.copy(alpha = 0.72f)
                ) {
                    accountFormFooter(
                        username,
                        password,
                        language,
                        scope,
                        repo,
                        message,
                        deviceLimitBlocked,
                        busy,
                        deviceManagerBusy,
                        showDeviceManager,
                        deviceManagerMessage,
                        deviceSessions,
                    )
                }
            }

            // Three equally weighted trust badges, so each takes a third of the row minus spacing.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TrustBadge(Icons.Outlined.Security, "Secure", Modifier.weight(1f))
                TrustBadge(Icons.Outlined.VerifiedUser, "Private", Modifier.weight(1f))
                TrustBadge(Icons.Outlined.CloudDone, "Connected", Modifier.weight(1f))
            }
            // Bottom spacer so the last row clears the scroll edge.
            Spacer(Modifier.height(6.dp))
        }
    }
}

@Composable
private fun AccountLoginDeviceRow(
    session: AccountDeviceSession,
    displayName: String,
    language: String,
    scope: CoroutineScope,
    deviceManagerBusy: MutableState<Boolean>,
    deviceManagerMessage: MutableState<String>,
    repo: AccountRepository,
    username: MutableState<String>,
    password: MutableState<String>,
    deviceSessions: MutableState<List<AccountDeviceSession>>,
    deviceLimitBlocked: MutableState<Boolean>,
    showDeviceManager: MutableState<Boolean>,
    message: MutableState<String>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            shape = CircleShape,
            color = Brand.teal.copy(alpha = 0.10f),
        ) {
            Icon(Icons.Default.Smartphone, contentDescription = null, tint = Brand.teal, modifier = Modifier.padding(8.dp).size(16.dp))
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(displayName, color = Brand.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // A created value of 0, the fallback when the field is missing, hides the line. The
            // value is passed to Date as milliseconds since the epoch.
            if (session.created > 0L) {
                // The time is formatted with DateFormat's default locale and medium date / short
                // time styles, so it follows the device locale rather than the app's language
                // choice.
                Text(
                    "${if (language == "my") "\u101d\u1004\u103a\u1011\u102c\u1038\u1001\u103b\u102d\u1014\u103a: " else "Signed in: "}${DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(session.created))}",
                    color = Brand.muted,
                    fontSize = 9.5.sp,
                    lineHeight = 13.sp,
                )
            }
        }
        // Disabled while any device request runs, whether a load or another revoke.
        TextButton(
            enabled = !deviceManagerBusy.value,
            onClick = {
                revokeDeviceSession(
                    session = session,
                    language = language,
                    scope = scope,
                    deviceManagerBusy = deviceManagerBusy,
                    deviceManagerMessage = deviceManagerMessage,
                    repo = repo,
                    username = username,
                    password = password,
                    deviceSessions = deviceSessions,
                    deviceLimitBlocked = deviceLimitBlocked,
                    showDeviceManager = showDeviceManager,
                    message = message,
                )
            },
        ) {
            Icon(Icons.Default.PhonelinkOff, contentDescription = null, tint = Brand.danger, modifier = Modifier.size(16.dp))
        }
    }
}

@Composable
private fun AccountLoginCloseButton(
    deviceManagerBusy: MutableState<Boolean>,
    showDeviceManager: MutableState<Boolean>,
    language: String,
) {
    TextButton(
        enabled = !deviceManagerBusy.value,
        onClick = { showDeviceManager.value = false },
    ) {
        Text(if (language == "my") "\u1015\u102d\u1010\u103a\u101b\u1014\u103a" else "Close", color = Brand.teal, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun AuthGlassPanel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(34.dp),
        color = Color.White.copy(alpha = 0.86f),
        tonalElevation = 2.dp,
        shadowElevation = 12.dp,
        border = BorderStroke(1.2.dp, Color.White.copy(alpha = 0.90f)),
    ) { Column(content = content) }
}
