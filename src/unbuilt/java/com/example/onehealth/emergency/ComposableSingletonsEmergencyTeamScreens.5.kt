package com.example.onehealth.emergency

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

// This file shows part of the emergency team screens' content: the
// composable pieces for the submit, review, back, notice, empty-state and
// refresh or settings icon elements. The team colours it uses are declared
// elsewhere in the same file facade.

@Composable
private fun SecurityIcon() {
    UiIcon(Icons.Outlined.Security, null)
}

/**
 * The RowScope receiver means this can only be called inside a Row-scoped lambda, such as button
 * content. The 6 dp spacer separates the 18 dp icon from the label.
 */
@Composable
private fun RowScope.TeamSoftButtonContent() {
    UiIcon(Icons.Outlined.Send, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    UiText("Submit for Verification")
}

@Composable
private fun ReviewRegistrationText() {
    UiText("Review Registration")
}

@Composable
private fun RowScope.BackTextButtonContent() {
    UiText("Back")
}

/**
 * Same label as TeamSoftButtonContent, but without the icon.
 */
@Composable
private fun RowScope.SubmitTextButtonContent() {
    UiText("Submit for Verification")
}

@Composable
private fun SubmittingNoticeRow() {
    // Top alignment keeps the icon level with the first line when the notice text wraps onto
    // several lines. Center would push it toward the middle of the block.
    Row(
        modifier = Modifier.padding(11.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        UiIcon(Icons.Outlined.Info, null, tint = TeamOrange, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(7.dp))
        UiText(
            text = "Submitting does not authorize dispatch access. OneHealth Admin must verify the organization, branch and team before an Emergency Team account can receive requests.",
            color = TeamInk,
            fontSize = 9.2.sp,
            lineHeight = 12.sp
        )
    }
}

@Composable
private fun EmptyRegistrationColumn() {
    // fillMaxWidth gives the column the full available width, so CenterHorizontally centres the
    // icon and message across that width rather than within a width that only wraps its children.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        UiIcon(Icons.Outlined.Assignment, null, tint = TeamMuted, modifier = Modifier.size(31.dp))
        Spacer(Modifier.height(7.dp))
        UiText("No team registration requests yet.", color = TeamMuted)
    }
}

@Composable
private fun RefreshIcon() {
    // This and the settings icon pass a description where the other icons pass null, because
    // neither has a visible text label beside it.
    UiIcon(Icons.Outlined.Refresh, "Refresh", tint = TeamGreen, modifier = Modifier.size(20.dp))
}

@Composable
private fun SettingsIcon() {
    UiIcon(Icons.Outlined.Settings, "Dashboard Settings", tint = TeamInk, modifier = Modifier.size(21.dp))
}
