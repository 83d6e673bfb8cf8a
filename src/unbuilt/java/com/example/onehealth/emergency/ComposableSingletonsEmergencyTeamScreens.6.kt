package com.example.onehealth.emergency

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

// This part of the emergency team screens file holds the composable content
// lambdas used by the settings row, the text and outlined buttons, and the
// icon and sign-out items of the team screens. Each function below is one of
// those pieces, written as a plain composable.
@Composable fun settingsRowContent() {
    Row(Modifier.padding(horizontal = 11.dp, vertical = 9.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // A null description marks the icon as decorative, since the label beside it already names
        // the row.
        UiIcon(Icons.Outlined.Settings, null, Modifier.size(18.dp), TeamGreen); Spacer(Modifier.width(7.dp))
        // weight(1f) takes all the width left over in the Row, which pushes the chevron to the
        // trailing edge however long the label is.
        UiText("Dashboard Settings", Modifier.weight(1f), color = TeamInk, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold)
        UiIcon(Icons.Outlined.ChevronRight, null, Modifier.size(17.dp), TeamGreen)
    }
}
/**
 * The RowScope receiver lets this lambda fill a slot that expects RowScope content, and its
 * children are laid out left to right.
 */
@Composable fun RowScope.viewAllButtonContent() { UiText("View All", color = TeamGreen, fontSize = 8.5.sp); Spacer(Modifier.width(2.dp)); UiIcon(Icons.Outlined.ChevronRight, null, Modifier.size(15.dp), TeamGreen) }
@Composable fun RowScope.outlinedPreviousButtonContent() { UiIcon(Icons.Outlined.ChevronLeft, null, Modifier.size(16.dp)); Spacer(Modifier.width(3.dp)); UiText("Previous", fontSize = 8.sp) }
@Composable fun RowScope.nextPageButtonContent() { UiText("Next Page", color = Color.White, fontSize = 8.sp); Spacer(Modifier.width(3.dp)); UiIcon(Icons.Outlined.ChevronRight, null, Modifier.size(16.dp), Color.White) }
/**
 * The icon stands alone with no label, so "Back" is its only accessible description.
 */
@Composable fun backArrowIconContent() { UiIcon(Icons.Outlined.ArrowBack, "Back", Modifier.size(21.dp), tint = TeamInk) }
@Composable fun refreshIconContent() { UiIcon(Icons.Outlined.Refresh, "Refresh", Modifier.size(20.dp), tint = TeamGreen) }
@Composable fun RowScope.signOutButtonContent() { UiIcon(Icons.Outlined.Logout, null, Modifier.size(18.dp), tint = TeamRed); Spacer(Modifier.width(7.dp)); UiText("Sign Out Emergency Team", color = TeamRed, fontSize = 10.sp, fontWeight = FontWeight.SemiBold) }
/**
 * Same icon, size and tint as backArrowIconContent, but a change to one does not reach the other.
 */
@Composable fun backArrowIconAltContent() { UiIcon(Icons.Outlined.ArrowBack, "Back", Modifier.size(21.dp), tint = TeamInk) }
@Composable fun refreshIconAltContent() { UiIcon(Icons.Outlined.Refresh, "Refresh", Modifier.size(20.dp), tint = TeamGreen) }
@Composable fun fromLabelContent() { UiText("From") }
