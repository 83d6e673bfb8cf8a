/*
 * Holds the fixed text and icon content for the profile screen's buttons and dialogs, kept as
 * composable lambdas that can be passed straight into content slots. Labels that need an icon lay
 * out icon, spacer, then text in a row.
 */
package com.example.onehealth.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

/**
 * Each lambda is created once, when the object is initialized, so every caller gets the same
 * instance on every recomposition.
 */
internal object ComposableSingletons {
    /**
     * The RowScope receiver lets this lambda fill slots whose content runs in a row, such as
     * Material button content.
     */
    val discardButtonContent: @Composable RowScope.() -> Unit = { UiText("Discard") }
    val keepEditingButtonContent: @Composable RowScope.() -> Unit = { UiText("Keep editing") }
    /**
     * Dialog title and text slots take a plain composable with no receiver.
     */
    val discardDialogTitle: @Composable () -> Unit = { UiText("Discard changes?") }
    val discardDialogText: @Composable () -> Unit = { UiText("Your profile has unsaved changes.") }
    val cancelChangesButtonContent: @Composable RowScope.() -> Unit = { UiText("Cancel changes") }
    /**
     * These two labels use a smaller 11.sp font than the other labels.
     */
    val reviewRegistrationButtonContent: @Composable RowScope.() -> Unit = { UiText("Review registration", fontSize = 11.sp) }
    val backendConnectionButtonContent: @Composable RowScope.() -> Unit = { UiText("Backend connection", fontSize = 11.sp) }
    /**
     * The icon and the text use the same color value so they match; a null contentDescription
     * marks the icon as decorative, since the text already names the action.
     */
    val logoutButtonContent: @Composable RowScope.() -> Unit = {
        UiIcon(Icons.Outlined.Logout, contentDescription = null, modifier = Modifier.size(17.dp), tint = Color(0xFFD92D3A))
        Spacer(modifier = Modifier.width(6.dp))
        UiText("Logout from OneHealth", color = Color(0xFFD92D3A))
    }
    val logoutDialogTitle: @Composable () -> Unit = { UiText("Logout from OneHealth?") }
    val logoutDialogText: @Composable () -> Unit = {
        UiText("This signs out the OneHealth account on this phone. Your local profile stays on the device.")
    }
    val cancelButtonContent: @Composable RowScope.() -> Unit = { UiText("Cancel") }
    /**
     * Same icon, spacer and text pattern as the logout label, but with a 4.dp gap instead of 6.dp.
     */
    val cancelEditButtonContent: @Composable RowScope.() -> Unit = {
        UiIcon(Icons.Outlined.Close, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(4.dp))
        UiText("Cancel")
    }
    val updateLocationButtonContent: @Composable RowScope.() -> Unit = {
        UiIcon(Icons.Outlined.MyLocation, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        UiText("Update Current Location")
    }
}
