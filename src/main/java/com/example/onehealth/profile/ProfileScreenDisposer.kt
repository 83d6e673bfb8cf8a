/*
 * Disposal result for a Compose DisposableEffect that unregisters one shared listener from both
 * prefs and backendPrefs, so neither store keeps calling it after the effect leaves composition.
 */
package com.example.onehealth.profile

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class ProfileScreenDisposer(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
    private val backendPrefs: SharedPreferences
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        backendPrefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
