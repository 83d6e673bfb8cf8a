package com.example.onehealth.facilities

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Shared icon lambdas used by the hospital reference screen. */
@Suppress("ObjectPropertyName")
internal object ComposableSingletonsHospitalReferenceScreen {
    /**
     * No content description, so screen readers treat the icon as decorative and skip it.
     */
    internal val `lambda$_8996469`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, contentDescription = null, tint = HCmuted)
    }

    /**
     * Close and Back carry descriptions, unlike Search, so screen readers can announce them.
     */
    internal val `lambda$1293964891`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, contentDescription = "Close", tint = HCink)
    }

    internal val `lambda$405373850`: @Composable () -> Unit = {
        Icon(Icons.Outlined.ArrowBack, contentDescription = "Back", tint = HCink)
    }

    internal val `lambda$_634870128`: @Composable () -> Unit = {
        Icon(Icons.Outlined.ArrowBack, contentDescription = "Back", tint = HCink)
    }
}
