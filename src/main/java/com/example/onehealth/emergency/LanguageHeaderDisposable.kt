/*
 * Clears the inline language header when its disposable effect leaves composition.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.DisposableEffectResult

internal class LanguageHeaderDisposable(
    private val setInlineLanguageHeader: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        setInlineLanguageHeader(false)
    }
}
