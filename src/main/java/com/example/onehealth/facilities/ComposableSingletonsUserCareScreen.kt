package com.example.onehealth.facilities

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.example.onehealth.core.i18n.UiText

/** Shared label and button text lambdas used by the user care screen. */
@Suppress("ObjectPropertyName")
internal object ComposableSingletonsUserCareScreen {
    /**
     * Latitude, Longitude and Address are plain lambdas, so they fit label slots that take no
     * receiver.
     */
    internal val `lambda$_1785123960`: @Composable () -> Unit = {
        UiText("Latitude")
    }

    internal val `lambda$_856102479`: @Composable () -> Unit = {
        UiText("Longitude")
    }

    internal val `lambda$_1607651632`: @Composable () -> Unit = {
        UiText("Address")
    }

    /**
     * From here the row-scoped lambdas fit button content, and the plain ones further down are
     * labels again.
     */
    internal val `lambda$_927960651`: @Composable RowScope.() -> Unit = {
        UiText("Use current location")
    }

    internal val `lambda$1440327031`: @Composable RowScope.() -> Unit = {
        UiText("Save location")
    }

    internal val `lambda$1829913635`: @Composable RowScope.() -> Unit = {
        UiText("Find nearby services")
    }

    /**
     * Plain lambdas again, usable as field labels for the help request.
     */
    internal val `lambda$1922396484`: @Composable () -> Unit = {
        UiText("What help do you need?")
    }

    internal val `lambda$_625062625`: @Composable () -> Unit = {
        UiText("Number of people needing help")
    }

    internal val `lambda$_1890167786`: @Composable () -> Unit = {
        UiText("Transfer destination / hospital (if applicable)")
    }

    internal val `lambda$1224608846`: @Composable RowScope.() -> Unit = {
        UiText("Refresh status")
    }

    internal val `lambda$_1004765452`: @Composable RowScope.() -> Unit = {
        UiText("Accept as donor")
    }

    internal val `lambda$_459558409`: @Composable RowScope.() -> Unit = {
        UiText("Refresh")
    }
}
