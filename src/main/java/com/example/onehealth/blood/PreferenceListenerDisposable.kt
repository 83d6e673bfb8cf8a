/*
 * Compose effect cleanup that unregisters a SharedPreferences change listener when the effect is
 * disposed.
 */
package com.example.onehealth.blood

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class PreferenceListenerDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        // This must be the same listener instance that was registered, or that listener stays
        // registered.
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
