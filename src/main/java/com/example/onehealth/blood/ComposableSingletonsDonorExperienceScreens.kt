/*
 * Holds fixed Compose content for the blood donor screens as top-level lambda values:
 * icon-and-label rows, field labels, a header, an info note and search-field pieces. Each value
 * takes no parameters and reads no app state; the only runtime input is MaterialTheme colors, read
 * when the lambda runs inside a composition. All visible text and icons go through UiText and
 * UiIcon rather than the Material Text and Icon calls. The RowScope and ColumnScope receivers let
 * the bodies use weight, so callers must invoke them inside a matching Row or Column slot.
 */
package com.example.onehealth.blood

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.VolunteerActivism
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

/**
 * Has no receiver, unlike the button contents, so it fits a plain () -> Unit slot. It is the one
 * icon here given a string ("Back") as its second argument; every other UiIcon call passes null.
 */
internal val donorBackIcon: @Composable () -> Unit =
    { UiIcon(Icons.Outlined.ArrowBack, "Back", Modifier.size(22.dp), tint = MaterialTheme.colorScheme.onSurface) }

/**
 * The weight(1f) spacer takes all leftover row width, so the chevron is pushed to the far right
 * while the dashboard icon and label stay left. Without it the chevron would sit right after the
 * label.
 */
internal val goToDonorDashboardButtonContent: @Composable RowScope.() -> Unit = {
    UiIcon(Icons.Outlined.Dashboard, null, Modifier.size(17.dp), tint = Color.White)
    Spacer(Modifier.width(7.dp))
    UiText("Go to donor dashboard", color = Color.White, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.weight(1f))
    UiIcon(Icons.Outlined.ChevronRight, null, Modifier.size(18.dp), tint = Color.White)
}

/**
 * Uses the same compact pattern as shareIdButtonContent and downloadHistoryButtonContent: a 14dp
 * or 17dp icon, a 4dp gap and 10sp text.
 */
internal val editProfileButtonContent: @Composable RowScope.() -> Unit = {
    UiIcon(Icons.Outlined.Edit, null, Modifier.size(14.dp))
    Spacer(Modifier.width(4.dp))
    UiText("Edit profile", fontSize = 10.sp)
}

internal val shareIdButtonContent: @Composable RowScope.() -> Unit = {
    UiIcon(Icons.Outlined.Share, null, Modifier.size(14.dp))
    Spacer(Modifier.width(4.dp))
    UiText("Share ID", fontSize = 10.sp)
}

internal val donorProfileButtonContent: @Composable RowScope.() -> Unit = {
    UiText("Donor profile")
}

/**
 * No spacer here, so the 16dp chevron sits directly after the text. Both take onSurfaceVariant for
 * a muted look.
 */
internal val viewDetailsButtonContent: @Composable RowScope.() -> Unit = {
    UiText("View Details", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
    UiIcon(Icons.Outlined.ChevronRight, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

internal val startButtonContent: @Composable RowScope.() -> Unit = {
    UiText("Start")
}

internal val downloadHistoryButtonContent: @Composable RowScope.() -> Unit = {
    UiIcon(Icons.Outlined.Download, null, Modifier.size(17.dp))
    Spacer(Modifier.width(4.dp))
    UiText("Download History", fontSize = 10.sp)
}

internal val viewCertificatesButtonContent: @Composable RowScope.() -> Unit = {
    UiText("View Certificates")
}

/**
 * The receiver is ColumnScope, but the body is one full-width Row. Each of the four items has
 * weight 1f, so they split the width left after three 6dp gaps. For example, a 300dp row gives
 * (300 - 18) / 4 = 70.5dp per item. The \n in each label forces two lines, and Alignment.Top keeps
 * the item tops level if heights still differ.
 */
internal val donorBenefitsContent: @Composable ColumnScope.() -> Unit = {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        BenefitMini(Icons.Outlined.WorkspacePremium, "Recognition\nCertificates", Modifier.weight(1f))
        BenefitMini(Icons.Outlined.Favorite, "Priority Match\nin Requests", Modifier.weight(1f))
        BenefitMini(Icons.Outlined.Event, "Special Events\n& Programs", Modifier.weight(1f))
        BenefitMini(Icons.Outlined.VolunteerActivism, "Help More Lives\nin Need", Modifier.weight(1f))
    }
}

/**
 * Has the same layout and text as shareButtonContent: a 17dp icon, a 5dp gap and a label at the
 * default size.
 */
internal val shareCertificateButtonContent: @Composable RowScope.() -> Unit = {
    UiIcon(Icons.Outlined.Share, null, Modifier.size(17.dp))
    Spacer(Modifier.width(5.dp))
    UiText("Share")
}

/**
 * Has the same layout as exportButtonContent; only the label text differs.
 */
internal val downloadCertificateButtonContent: @Composable RowScope.() -> Unit = {
    UiIcon(Icons.Outlined.Download, null, Modifier.size(17.dp))
    Spacer(Modifier.width(5.dp))
    UiText("Download")
}

internal val shareButtonContent: @Composable RowScope.() -> Unit = {
    UiIcon(Icons.Outlined.Share, null, Modifier.size(17.dp))
    Spacer(Modifier.width(5.dp))
    UiText("Share")
}

internal val exportButtonContent: @Composable RowScope.() -> Unit = {
    UiIcon(Icons.Outlined.Download, null, Modifier.size(17.dp))
    Spacer(Modifier.width(5.dp))
    UiText("Export")
}

/**
 * Builds its own full-width, 14dp-padded Row because it has no scope receiver. The long
 * description wraps within the width left after the 38dp icon and the 10dp gap.
 */
internal val proactiveDonationHeader: @Composable () -> Unit = {
    Row(
        Modifier.fillMaxWidth().padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        UiIcon(Icons.Outlined.VolunteerActivism, null, Modifier.size(38.dp), tint = Color(0xFF07977E))
        Spacer(Modifier.width(10.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            UiText("Proactive blood donation", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            UiText("Use this for birthday donations, voluntary walk-ins, or planned donations without a blood request.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
    }
}

/**
 * The trailing asterisk is part of the literal text, not added by any logic here.
 */
internal val hospitalNameLabel: @Composable () -> Unit = { UiText("Hospital / Blood Bank name *") }

internal val notesLabel: @Composable () -> Unit = { UiText("Notes (optional)") }

/**
 * The Row uses Alignment.Top, so the icon lines up with the first line of the multi-line note
 * instead of its vertical middle.
 */
internal val offlineSyncNote: @Composable () -> Unit = {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        UiIcon(Icons.Outlined.Info, null, Modifier.size(21.dp), tint = Color(0xFF168BD1))
        Spacer(Modifier.width(8.dp))
        UiText("This is saved on your phone first. When OneHealth is online and your account is connected, it will sync to the server. The hospital must verify the donation before it counts toward levels and certificates.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp)
    }
}

/**
 * These last three are plain no-argument lambdas, so each can be passed straight to a () -> Unit
 * slot.
 */
internal val donorOptionSearchPlaceholder: @Composable () -> Unit = { UiText("Search options") }

internal val donorOptionSearchLeadingIcon: @Composable () -> Unit = { UiIcon(Icons.Outlined.Search, null, Modifier.size(19.dp)) }

internal val donorNoMatchingOptionsText: @Composable () -> Unit = { UiText("No matching options") }
