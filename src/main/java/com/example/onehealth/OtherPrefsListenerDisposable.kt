/*
 * Unregisters a preference change listener from the given SharedPreferences when a Compose
 * disposable effect ends, stopping further change callbacks.
 */
package com.example.onehealth

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class OtherPrefsListenerDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
