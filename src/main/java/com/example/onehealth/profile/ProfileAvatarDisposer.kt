/*
 * Disposal result for a Compose DisposableEffect that unregisters the given listener from prefs
 * when the effect leaves composition.
 */
package com.example.onehealth.profile

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class ProfileAvatarDisposer(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
