/*
 * Holds fixed text snippets as ready-made composable lambdas, each wrapping a literal string in
 * UiText, so callers can pass them straight into content slots. Lambdas typed with a RowScope
 * receiver fit Row-scoped slots such as a Material Button's content, while the plain ones fit any
 * slot.
 */
package com.example.onehealth.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiText

/**
 * Because these lambdas live on a singleton, each is created once and the same instance is reused
 * across recompositions.
 */
internal object ProfilePhotoComposables {

    /**
     * Apart from sharedNoteText, this is the only entry that sets its own padding, colour, size
     * and weight.
     */
    internal val connectedLabel: @Composable () -> Unit = {
        UiText(
            text = "Connected",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = Brand.teal,
            fontSize = 8.5.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * This shows the same text as passwordLabel, so editing one leaves the other unchanged.
     */
    internal val passwordHintLabel: @Composable () -> Unit = {
        UiText("Password (at least 6 characters)")
    }

    /**
     * The RowScope receiver means this can only be invoked from within a Row-scoped slot.
     */
    internal val createAccountLabel: @Composable RowScope.() -> Unit = {
        UiText("Create Account")
    }

    internal val signInLabel: @Composable RowScope.() -> Unit = {
        UiText("Sign In")
    }

    internal val cameraLabel: @Composable RowScope.() -> Unit = {
        UiText("Camera")
    }

    internal val galleryLabel: @Composable RowScope.() -> Unit = {
        UiText("Gallery / Photos")
    }

    /**
     * This uses 10dp padding on every side and muted 11sp text, unlike the unstyled labels.
     */
    internal val sharedNoteText: @Composable () -> Unit = {
        UiText(
            text = "Photo selection works without sign-in. Account connection is only needed for cross-device sync.",
            modifier = Modifier.padding(10.dp),
            color = Brand.muted,
            fontSize = 11.sp
        )
    }

    internal val serverAddressLabel: @Composable () -> Unit = {
        UiText("OneHealth server address")
    }

    internal val passwordLabel: @Composable () -> Unit = {
        UiText("Password (at least 6 characters)")
    }

    internal val signOutLabel: @Composable RowScope.() -> Unit = {
        UiText("Sign out")
    }

    internal val cropPreviewLabel: @Composable () -> Unit = {
        UiText("Crop / Preview")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        UiText("Cancel")
    }

    internal val savePhotoLabel: @Composable RowScope.() -> Unit = {
        UiText("Save photo")
    }
}
