package com.example.onehealth.emergency

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

// Small composable snippets used by the emergency team screens: schedule times,
// notes, icons and button contents.

// Clock times are shown as-is rather than translated.
@Composable
private fun time7am() {
    UiText("07:00", translate = false)
}

@Composable
private fun untilLabel() {
    UiText("Until")
}

@Composable
private fun time2200() {
    UiText("22:00", translate = false)
}

/**
 * The RowScope receiver matches the content slot of a Material Button, so the icon, spacer and
 * text sit side by side in one row.
 */
@Composable
private fun RowScope.saveResponseHoursButtonContent() {
    // The icon gets null where the standalone icons pass a label, because the text next to it
    // already names the action.
    UiIcon(Icons.Outlined.Schedule, null, Modifier.size(17.dp), TeamGreen)
    Spacer(Modifier.width(6.dp))
    UiText("Save Response Hours", color = TeamGreen)
}

@Composable
private fun verifiedIdentityNote() {
    // Both notes share the same padding, color, 8.7 sp text and 12 sp line height, so change them
    // together.
    UiText(
        "Verified organization and branch identity is managed by OneHealth Backend so operational users cannot accidentally change trusted dispatch information.",
        modifier = Modifier.padding(11.dp),
        color = TeamInk,
        fontSize = 8.7.sp,
        lineHeight = 12.sp,
    )
}

@Composable
private fun roleNote() {
    UiText(
        "Team-user roles and permission changes are controlled by the organization administrator / OneHealth Backend. Mobile operational users cannot elevate their own access.",
        modifier = Modifier.padding(11.dp),
        color = TeamInk,
        fontSize = 8.7.sp,
        lineHeight = 12.sp,
    )
}

@Composable
private fun backIconBack() {
    // This icon has no text beside it, so "Back" is its only label.
    UiIcon(Icons.Outlined.ArrowBack, "Back", Modifier.size(21.dp), TeamInk)
}

@Composable
private fun refreshIcon() {
    UiIcon(Icons.Outlined.Refresh, "Refresh", Modifier.size(20.dp), TeamGreen)
}

@Composable
private fun backIconSecond() {
    UiIcon(Icons.Outlined.ArrowBack, "Back", Modifier.size(21.dp), TeamInk)
}

@Composable
private fun RowScope.updateGpsContent() {
    // No color is passed here, so both icon and text take UiIcon's and UiText's defaults rather
    // than TeamGreen.
    UiIcon(Icons.Outlined.MyLocation, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    UiText("Update Team GPS", fontSize = 8.5.sp)
}

@Composable
private fun RowScope.reassignAmbulanceText() {
    UiText("Reassign Ambulance")
}

@Composable
private fun RowScope.assignAmbulanceText() {
    UiText("Assign Ambulance")
}

@Composable
private fun RowScope.declineText() {
    UiText("Decline")
}

@Composable
private fun RowScope.startResponseContent() {
    UiIcon(Icons.Outlined.NearMe, null, Modifier.size(17.dp))
    Spacer(Modifier.width(5.dp))
    UiText("Start Response · On the Way")
}

@Composable
private fun RowScope.arrivedAtSceneContent() {
    UiIcon(Icons.Outlined.Place, null, Modifier.size(17.dp))
    Spacer(Modifier.width(5.dp))
    UiText("Arrived at Scene")
}
