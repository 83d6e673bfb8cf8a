/*
 * Stores the user care screen's field labels and button bodies as composable lambdas in one
 * object, so each is allocated once and passed by reference. Every entry renders a fixed English
 * string through UiText. Labels take no receiver, while button bodies are RowScope extensions that
 * match a button's content slot.
 */
package com.example.onehealth.facilities

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.example.onehealth.core.i18n.UiText

/** Shared label and button text lambdas used by the user care screen. */
internal object ComposableSingletonsUserCareScreen {
    /**
     * Each coordinate has its own label lambda, so latitude and longitude fields can be labelled
     * independently.
     */
    internal val latitudeLabel: @Composable () -> Unit = {
        UiText("Latitude")
    }

    internal val longitudeLabel: @Composable () -> Unit = {
        UiText("Longitude")
    }

    internal val addressLabel: @Composable () -> Unit = {
        UiText("Address")
    }

    /**
     * This is a RowScope extension, unlike the labels above, so it only fits Row-based content
     * slots.
     */
    internal val useCurrentLocationButtonContent: @Composable RowScope.() -> Unit = {
        UiText("Use current location")
    }

    internal val saveLocationButtonContent: @Composable RowScope.() -> Unit = {
        UiText("Save location")
    }

    internal val findNearbyServicesButtonContent: @Composable RowScope.() -> Unit = {
        UiText("Find nearby services")
    }

    internal val helpNeededLabel: @Composable () -> Unit = {
        UiText("What help do you need?")
    }

    internal val peopleNeedingHelpLabel: @Composable () -> Unit = {
        UiText("Number of people needing help")
    }

    internal val transferDestinationLabel: @Composable () -> Unit = {
        UiText("Transfer destination / hospital (if applicable)")
    }

    internal val refreshStatusButtonContent: @Composable RowScope.() -> Unit = {
        UiText("Refresh status")
    }

    internal val acceptAsDonorButtonContent: @Composable RowScope.() -> Unit = {
        UiText("Accept as donor")
    }

    /**
     * Renders just "Refresh", unlike refreshStatusButtonContent, so swapping the two changes the
     * visible text.
     */
    internal val refreshMatchesButtonContent: @Composable RowScope.() -> Unit = {
        UiText("Refresh")
    }
}
