/*
 * When this composable leaves composition, or its callback changes, the language bar is made
 * visible again.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
private fun VehicleDashboardDispose(setLanguageBarVisible: (Boolean) -> Unit) {
    DisposableEffect(setLanguageBarVisible) {
        onDispose { setLanguageBarVisible(true) }
    }
}
