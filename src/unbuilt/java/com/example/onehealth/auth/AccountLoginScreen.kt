package com.example.onehealth.auth

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.LocalLanguage
import com.example.onehealth.core.i18n.LocalSetLanguage
import com.example.onehealth.core.i18n.LocalSetLanguageBarVisible
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
fun AccountLoginScreen(
    onSignedIn: () -> Unit,
    onVehicleLogin: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so that recompositions reuse one repository instance.
    val repo = remember { AccountRepository(context) }
    val setLanguageBarVisible = LocalSetLanguageBarVisible.current
    val lang = LocalLanguage.current
    val setLanguage = LocalSetLanguage.current
    // The language bar shows only while this screen is composed. Leaving the screen hides it
    // again.
    DisposableEffect(Unit) { setLanguageBarVisible(true); onDispose { setLanguageBarVisible(false) } }
    val createMode = rememberSaveable { mutableStateOf(false) }
    val username = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val name = rememberSaveable { mutableStateOf("") }
    val phone = rememberSaveable { mutableStateOf("") }
    val showPassword = rememberSaveable { mutableStateOf(false) }
    // The fields above survive configuration changes and process recreation. These reset to their
    // defaults when the screen is recreated.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // Starts true, so the Google option stays available if every probe fails.
    val googleEnabled = remember { mutableStateOf(true) }
    val deviceLimitBlocked = remember { mutableStateOf(false) }
    val showDeviceManager = remember { mutableStateOf(false) }
    val deviceManagerBusy = remember { mutableStateOf(false) }
    val deviceManagerMessage = remember { mutableStateOf("") }
    val deviceSessions = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Ask the server which sign-in providers are available; up to three attempts,
    // 700 ms apart. On a failed probe the Google option keeps its current state.
    LaunchedEffect(Unit) {
        repeat(3) { attemptIndex ->
            val connections = runCatching { repo.accountConnections() }.getOrNull()
            if (connections != null) {
                // Only an explicit true enables Google. A response without "providers", or without
                // a "google" flag, turns the option off.
                googleEnabled.value = connections.optJSONObject("providers")?.optBoolean("google") == true
                return@LaunchedEffect
            }
            // There is no wait after the third attempt, so a probe that fails every time adds 1.4
            // s of delay on top of the three calls.
            if (attemptIndex < 2) delay(700)
        }
    }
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
    BoxWithConstraints(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        AccountLoginContent(
                lang, setLanguage, createMode, name, fieldColors, phone, username, password,
                scope, repo, context, onSignedIn, onVehicleLogin, message, deviceLimitBlocked,
                showPassword, busy, googleEnabled, deviceManagerBusy, showDeviceManager, deviceManagerMessage, deviceSessions)
    }
    if (showDeviceManager.value) {
        AlertDialog(
            onDismissRequest = { if (!deviceManagerBusy.value) showDeviceManager.value = false },
            confirmButton = {},
            icon = { Icon(Icons.Default.Warning, contentDescription = null) },
            title = { Text(when {
                // Any language other than bn or zh gets the English title.
                lang == "bn" -> "ডিভাইস স্লট পূর্ণ"
                lang == "zh" -> "设备名额已满"
                else -> "Device limit reached"
            }) },
            text = {
                DeviceManagerDialogText(
                        lang, deviceManagerBusy, deviceSessions, scope, repo, username, password,
                        deviceManagerMessage, deviceLimitBlocked, showDeviceManager, message)
            },
            dismissButton = { Button(enabled = !deviceManagerBusy.value, onClick = { showDeviceManager.value = false }) { Text("Close") } },
        )
    }
}
