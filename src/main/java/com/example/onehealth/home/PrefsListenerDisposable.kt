package com.example.onehealth.home

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

/** Tears down the regional-art SharedPreferences listener when [RegionalBannerArt] leaves composition. */
internal class PrefsListenerDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    /**
     * Needs the same instance that was registered; this field also keeps the weakly held listener
     * reachable.
     */
    override fun dispose() { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
}
