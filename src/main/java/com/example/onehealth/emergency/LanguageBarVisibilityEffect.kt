package com.example.onehealth.emergency

import androidx.compose.runtime.DisposableEffectResult

// Shows the language bar again when the vehicle login screen leaves composition.
class LanguageBarVisibilityEffect(
    private val setLanguageBarVisible: (Boolean) -> Unit
) : DisposableEffectResult {
    /**
     * Always sets the bar visible on dispose, whatever its state was before this screen appeared.
     */
    override fun dispose() = setLanguageBarVisible(true)
}
