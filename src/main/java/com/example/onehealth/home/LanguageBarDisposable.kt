package com.example.onehealth.home

import androidx.compose.runtime.DisposableEffectResult

/**
 * A Compose effect result that passes true to its callback when disposed, showing the language bar
 * again.
 */
private class LanguageBarDisposable(
    private val setLanguageBarVisible: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        setLanguageBarVisible(true)
    }
}
