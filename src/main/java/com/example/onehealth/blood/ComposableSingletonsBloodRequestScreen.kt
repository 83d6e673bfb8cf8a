/*
 * Reusable Compose slot contents for the blood request flow: icons, button labels, dialog text,
 * search-field hints, a loading row and an empty-result list item. Each is a top-level lambda
 * value, so it is built once and can be passed straight into a composable's slot parameter. The
 * receiver type of each lambda decides where it fits: plain lambdas go to icon, title or
 * placeholder slots, RowScope ones to button content, ColumnScope to column content and
 * LazyItemScope to a lazy list item. None keeps state; each reads only MaterialTheme and fixed
 * colours when composed.
 */
package com.example.onehealth.blood

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

internal val decreaseUnitsIcon: @Composable () -> Unit = {
    UiIcon(Icons.Outlined.Remove, "Decrease units")
}

internal val increaseUnitsIcon: @Composable () -> Unit = {
    UiIcon(Icons.Outlined.Add, "Increase units")
}

/**
 * The seven-day cancellation is only stated in this text; nothing here enforces it.
 */
internal val urgentRequestNote: @Composable () -> Unit = {
    UiText(
        "Urgent request. If there is no donor response, the request is automatically cancelled after 7 days.",
        modifier = Modifier.padding(12.dp),
        color = Brand.red,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The RowScope receiver lets this be passed as content that runs inside a Row, such as a Material3
 * button's content slot.
 */
internal val backToPatientLabel: @Composable RowScope.() -> Unit = {
    UiText("Back to patient")
}

/**
 * fillMaxWidth is needed for Arrangement.Center to centre the spinner and text across the whole
 * width rather than within their own size. The ColumnScope receiver means it is placed inside a
 * column's content.
 */
internal val hospitalMasterLoadingRow: @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 22dp spinner with a 2dp stroke keeps it close to the height of a single line of text.
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = Brand.teal,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(10.dp))
        UiText(
            "Loading hospital master from this phone...",
            color = Brand.muted,
        )
    }
}

internal val backToBloodDetailsLabel: @Composable RowScope.() -> Unit = {
    UiText("Back to blood details")
}

internal val refreshHospitalMasterLabel: @Composable RowScope.() -> Unit = {
    UiText("Refresh local hospital master")
}

/**
 * Renders exactly the same text as backToBloodDetailsLabel.
 */
internal val backToBloodDetailsLabel2: @Composable RowScope.() -> Unit = {
    UiText("Back to blood details")
}

internal val backToHospitalLabel: @Composable RowScope.() -> Unit = {
    UiText("Back to hospital")
}

internal val editFromBeginningLabel: @Composable RowScope.() -> Unit = {
    UiText("Edit from beginning")
}

/**
 * The icon passes a null content description because the text beside it already names the action.
 * The icon and text both use the theme's error colour to mark the action as destructive.
 */
internal val deleteDraftButtonContent: @Composable RowScope.() -> Unit = {
    UiIcon(
        Icons.Outlined.DeleteOutline,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.error,
    )
    Spacer(Modifier.width(6.dp))
    UiText(
        "Delete draft",
        color = MaterialTheme.colorScheme.error,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Same wording and error colour as deleteDraftButtonContent, but without the icon.
 */
internal val deleteDraftConfirmLabel: @Composable RowScope.() -> Unit = {
    UiText(
        "Delete draft",
        color = MaterialTheme.colorScheme.error,
    )
}

internal val keepDraftLabel: @Composable RowScope.() -> Unit = {
    UiText("Keep draft")
}

internal val deleteDraftDialogTitle: @Composable () -> Unit = {
    UiText("Delete draft?")
}

/**
 * The message separates an unsent local draft from a submitted request, which this dialog's text
 * sends to Request Details instead.
 */
internal val deleteDraftDialogText: @Composable () -> Unit = {
    UiText(
        "This removes the unsent draft from this device. " +
            "A submitted blood request must be cancelled from Request Details instead.",
    )
}

/**
 * The tint is a fixed colour rather than a theme colour, so it does not change with the colour
 * scheme.
 */
internal val backIcon: @Composable () -> Unit = {
    UiIcon(
        Icons.Outlined.ArrowBack,
        contentDescription = "Back",
        modifier = Modifier.size(22.dp),
        tint = Color(0xFF0B4F63),
    )
}

/**
 * The opt-in is required because this BottomSheetDefaults API is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal val sheetDragHandle: @Composable () -> Unit = {
    BottomSheetDefaults.DragHandle()
}

/**
 * maxLines = 1 together with softWrap = false keeps the hint on one line, so a narrow field clips
 * it instead of growing taller.
 */
internal val hospitalSearchPlaceholder: @Composable () -> Unit = {
    UiText(
        "Search by hospital name or township",
        maxLines = 1,
        softWrap = false,
    )
}

/**
 * The search icon is decorative, so its content description is null; the clear and refresh icons
 * below carry descriptions.
 */
internal val hospitalSearchLeadingIcon: @Composable () -> Unit = {
    UiIcon(
        Icons.Outlined.Search,
        contentDescription = null,
        modifier = Modifier.size(21.dp),
        tint = Brand.teal,
    )
}

internal val clearSearchIcon: @Composable () -> Unit = {
    UiIcon(
        Icons.Outlined.Close,
        contentDescription = "Clear",
        modifier = Modifier.size(19.dp),
        tint = Brand.muted,
    )
}

internal val refreshLocationIcon: @Composable () -> Unit = {
    UiIcon(
        Icons.Outlined.Refresh,
        contentDescription = "Refresh location",
        modifier = Modifier.size(19.dp),
        tint = Brand.teal,
    )
}

/**
 * The LazyItemScope receiver lets this be emitted as a single lazy-list item, for example when a
 * search filter matches nothing. The 30dp vertical padding, 32dp icon and 8dp gap give the empty
 * state its height.
 */
internal val noMatchingHospitalsItem: @Composable LazyItemScope.() -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 30.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        UiIcon(
            Icons.Outlined.SearchOff,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = Brand.muted,
        )
        Spacer(Modifier.height(8.dp))
        UiText(
            "No matching hospitals",
            color = Brand.muted,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Single-line for the same reason as hospitalSearchPlaceholder.
 */
internal val optionSearchPlaceholder: @Composable () -> Unit = {
    UiText(
        "Search options",
        maxLines = 1,
        softWrap = false,
    )
}

internal val optionSearchLeadingIcon: @Composable () -> Unit = {
    UiIcon(
        Icons.Outlined.Search,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
    )
}

/**
 * The font size is fixed at 13sp rather than taken from a typography style, so it ignores the
 * theme's type scale.
 */
internal val noMatchingOptionsText: @Composable () -> Unit = {
    UiText(
        "No matching options",
        fontSize = 13.sp,
    )
}
