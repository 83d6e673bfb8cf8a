package com.example.onehealth.facilities

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AirportShuttle
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.example.onehealth.requests.MyRequestsOfflineStore
import com.example.onehealth.ui.LocalDarkTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private val TransportTeal = Color(0xFF128C79)

private fun transportMessage(message: MutableState<String>): String =
    message.value

@Composable
private fun ColumnScope.TransportMessage(message: MutableState<String>) {
    TransportText(transportMessage(message))
}

private fun selectRequest(r: JSONObject, cancelId: MutableState<String>) {
    // optString returns an empty string when "id" is absent, which is the same value as no
    // selection.
    setCancelId(cancelId, r.optString("id"))
}

/**
 * While busy, the selection is kept so the id being worked on is not cleared mid-operation.
 */
private fun clearCancelIfIdle(busy: MutableState<Boolean>, cancelId: MutableState<String>) {
    if (!busy.value) {
        setCancelId(cancelId, "")
    }
}

private fun setCancelId(cancelId: MutableState<String>, value: String) {
    cancelId.value = value
}

@Composable
private fun TransportLoadButton(
    scope: CoroutineScope,
    repository: ServiceRepository,
    busy: MutableState<Boolean>,
    trips: MutableState<List<JSONObject>>,
    cancelId: MutableState<String>,
    initialRequestId: String,
    requestStore: MyRequestsOfflineStore,
    offline: MutableState<ServiceRepository.OfflineState?>,
    message: MutableState<String>,
) {
    // Disabled while busy is true, so a tap during a running operation does not launch a second
    // load.
    TextButton(
        onClick = {
            scope.launch {
                loadTransportTrips(
                    repository,
                    busy,
                    trips,
                    cancelId,
                    initialRequestId,
                    requestStore,
                    offline,
                    message
                )
            }
        },
        enabled = !busy.value,
    ) { TransportText("Refresh") }
}

@Composable
private fun TransportCancelButton(
    cancelId: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Clears the selection by writing the state directly. Disabled while busy, so the selection
    // cannot change during a running operation.
    TextButton(
        onClick = { cancelId.value = "" },
        enabled = !busy.value,
    ) { TransportText("Selection") }
}

@Composable
private fun TransportCard(
    title: String,
    subtitle: String = "",
    icon: ImageVector = Icons.Outlined.Info,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val isDark = LocalDarkTheme.current
    // Dark theme uses a lighter teal. The border draws it at 15% alpha.
    val teal = if (isDark) Color(0xFF8ADBCB) else TransportTeal
    // Without an explicit icon, the heading icon is picked from the card title.
    val headingIcon = when {
        // Info is also the default, so passing Icons.Outlined.Info explicitly counts as no icon
        // and the title decides the heading icon.
        icon != Icons.Outlined.Info -> icon
        // Titles are matched against their transportLabel form, so a caller must pass that same
        // label text for the mapped icon to apply.
        title == transportLabel("Trip details") -> Icons.Outlined.Assignment
        title == transportLabel("Care requirements") -> Icons.Outlined.MedicalServices
        title == transportLabel("Verified transport providers") -> Icons.Outlined.Verified
        title == transportLabel("My transport trips") -> Icons.Outlined.Route
        title == transportLabel("Pickup address") -> Icons.Outlined.Place
        else -> Icons.Outlined.AirportShuttle
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = scheme.surface,
        shadowElevation = 1.dp,
        border = BorderStroke(1.dp, teal.copy(alpha = 0.15f)),
    ) {
        transportCardBody(teal, scheme, content, headingIcon, title, subtitle)
    }
}
