package com.example.onehealth.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhonelinkOff
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope

/**
 * One row per device session, with a button that revokes that session. Every shared state is
 * passed through unchanged to revokeDeviceSession.
 */
@Composable
private fun AccountLoginDeviceRow(
    session: AccountDeviceSession,
    displayName: String,
    language: String,
    scope: CoroutineScope,
    deviceManagerBusy: MutableState<Boolean>,
    deviceManagerMessage: MutableState<String?>,
    repo: AccountRepository,
    username: MutableState<String>,
    password: MutableState<String>,
    deviceSessions: MutableState<List<AccountDeviceSession>>,
    deviceLimitBlocked: MutableState<Boolean>,
    showDeviceManager: MutableState<Boolean>,
    message: MutableState<String?>,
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
        // The 1f weight gives this column all width left after the icon, so the revoke button
        // stays at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(displayName, color = Brand.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // A created value of 0 or below is treated as no sign-in time, and the line is hidden.
            if (session.created > 0L) {
                // Only the label follows the language argument; the date format uses the device's
                // default locale, with a medium date and short time.
                Text(
                    "${if (language == "my") "\u101d\u1004\u103a\u1011\u102c\u1038\u1001\u103b\u102d\u1014\u103a: " else "Signed in: "}${DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(session.created))}",
                    color = Brand.muted,
                    fontSize = 9.5.sp,
                    lineHeight = 13.sp,
                )
            }
        }
        // Disabled while the device manager is busy, so a second revoke cannot start during one in
        // progress.
        TextButton(
            enabled = !deviceManagerBusy.value,
            onClick = {
                revokeDeviceSession(
                    selected = session,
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
    // Also disabled while busy, so the manager cannot be closed during a revoke.
    TextButton(
        enabled = !deviceManagerBusy.value,
        onClick = { showDeviceManager.value = false },
    ) {
        Text(if (language == "my") "\u1015\u102d\u1010\u103a\u101b\u1014\u103a" else "Close", color = Brand.teal, fontWeight = FontWeight.Bold)
    }
}

/**
 * A rounded, 86% opaque white surface that stacks the caller's content in a Column.
 */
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
