/*
 * Unregisters the change listener from the secure SharedPreferences instance on disposal of the
 * Compose effect, so later edits stop triggering it.
 */
package com.example.onehealth

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class SecurePrefsListenerDisposable(
    private val secure: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        secure.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
