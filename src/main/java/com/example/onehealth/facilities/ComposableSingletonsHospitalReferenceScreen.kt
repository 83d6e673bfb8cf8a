/*
 * Holds the hospital reference screen's icons as composable lambdas stored in an object, so each
 * lambda is created once and the same instance can be reused. Each one draws a single outlined
 * Material icon.
 */
package com.example.onehealth.facilities

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Shared icon lambdas used by the hospital reference screen. */
internal object ComposableSingletonsHospitalReferenceScreen {
    /**
     * The null contentDescription marks this icon as decorative for accessibility services, and
     * the HCmuted tint sets it apart from the HCink icons below.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, contentDescription = null, tint = HCmuted)
    }

    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, contentDescription = "Close", tint = HCink)
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.ArrowBack, contentDescription = "Back", tint = HCink)
    }

    /**
     * Draws exactly what backIcon draws, but it is a separate instance, so the two are not
     * reference-equal.
     */
    internal val backIconSecond: @Composable () -> Unit = {
        Icon(Icons.Outlined.ArrowBack, contentDescription = "Back", tint = HCink)
    }
}
