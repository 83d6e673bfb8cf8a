package com.example.onehealth.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import kotlinx.coroutines.CoroutineScope

// Content of the button that opens the device manager.
@Composable
private fun RowScope.ManageDevicesLabel(language: String) {
    // The icon has a null content description because the text that follows carries the meaning.
    UiIcon(
        Icons.Outlined.Devices, null, Modifier.size(17.dp), Brand.teal
    )
    Spacer(Modifier.width(6.dp))
    // Any language value other than "my" falls back to English.
    Text(
        if (language == "my") "ဝင်ထားသော Device များကို စီမံရန်" else "Manage signed-in devices",
        color = Brand.teal,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}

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
    // The confirm slot is empty, so the only way to close the dialog is a dismiss, which the busy
    // check below can block.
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
    // Scrolling keeps a long session list inside the dialog's text area instead of pushing the
    // dialog off screen.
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
        // The round spinner is shown only on the first load, while the list is still empty. Once
        // sessions exist, the linear bar at the bottom shows progress instead, so the rows stay
        // visible.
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
                // The last " / " wins and its surrounding spaces are trimmed. For example, "acct /
                // Phone A" shows as "Phone A", and "a / b / Phone A" also gives "Phone A".
                session.label.substringAfterLast(" / ").trim()
            } else {
                // A label without the separator is never shown raw. It is replaced by a generic
                // name in the current language.
                if (language == "my") "ယခင် OneHealth Device" else "Previous OneHealth device"
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = Color(0xFFF5FBFB),
                border = BorderStroke(1.dp, Brand.teal.copy(alpha = 0.18f))
            ) {
                deviceSessionRow(
                    scope, repo, username, password, language, session, label, deviceManagerBusy,
                    deviceManagerMessage, deviceSessions, deviceLimitBlocked, showDeviceManager, message
                )
            }
        }
        // The message is always drawn in the error colour, so any non-blank value reads as an
        // error. An empty or whitespace-only value hides the line.
        if (deviceManagerMessage.value.isNotBlank()) {
            Text(
                deviceManagerMessage.value,
                color = MaterialTheme.colorScheme.error,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
        }
        // This is the counterpart of the empty-list spinner above, so exactly one progress
        // indicator shows while busy.
        if (deviceManagerBusy.value && deviceSessions.value.isNotEmpty()) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = Brand.teal
            )
        }
    }
}
