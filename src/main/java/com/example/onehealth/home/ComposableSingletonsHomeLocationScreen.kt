/*
 * Holds the fixed slot content for the location screen as reusable composable lambdas. They cover
 * search and back icons, the labels and placeholders for the city and address fields, and the
 * inner content of several buttons. Lambdas with a RowScope receiver are meant for button content
 * slots, which lay out their children in a row.
 */
package com.example.onehealth.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

internal object ComposableSingletonsHomeLocationScreen {
    internal val searchIcon: @Composable () -> Unit = @Composable {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it.
        UiIcon(Icons.Outlined.Search, null, Modifier.size(20.dp))
    }

    internal val searchManuallyButtonContent: @Composable RowScope.() -> Unit = @Composable {
        // The icon and the label below share the same Color literal, so both render in one tint,
        // with 9dp between them.
        UiIcon(Icons.Outlined.Search, null, Modifier.size(20.dp), Color(4278226563))
        Spacer(Modifier.width(9.dp))
        UiText(
            value = "Search / Select Manually",
            color = Color(4278226563),
            fontWeight = FontWeight.Companion.SemiBold,
        )
    }

    /**
     * City and full address each get a label and placeholder pair, used as text field slots.
     */
    internal val cityLabel: @Composable () -> Unit = @Composable {
        UiText(value = "City")
    }

    internal val cityPlaceholder: @Composable () -> Unit = @Composable {
        UiText(value = "Enter city name")
    }

    internal val fullAddressLabel: @Composable () -> Unit = @Composable {
        UiText(value = "Full address (optional)")
    }

    internal val fullAddressPlaceholder: @Composable () -> Unit = @Composable {
        UiText(value = "Enter full address")
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = @Composable {
        // This uses the same Color literal as the manual-search button, so Cancel matches that
        // tint.
        UiText(value = "Cancel", color = Color(4278226563))
    }

    internal val saveLocationButtonContent: @Composable RowScope.() -> Unit = @Composable {
        UiText(value = "Save Location", fontWeight = FontWeight.Companion.SemiBold)
    }

    internal val backIcon: @Composable () -> Unit = @Composable {
        // Unlike the other icons in this object, the back icon has a content description, so
        // screen readers announce it.
        UiIcon(
            imageVector = Icons.Outlined.ArrowBack, contentDescription = "Back",
            modifier = Modifier.size(23.dp),
            colorValue = Color(4278862677),
        )
    }

    internal val viewOnMapButtonContent: @Composable RowScope.() -> Unit = @Composable {
        UiIcon(Icons.Outlined.Map, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        UiText(value = "View on Map")
    }

    internal val searchOptionsPlaceholder: @Composable () -> Unit = @Composable {
        // maxLines = 1 keeps the placeholder on one line when the field is narrow.
        UiText(value = "Search options", maxLines = 1)
    }
}
