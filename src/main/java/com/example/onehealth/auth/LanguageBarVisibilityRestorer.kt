/*
 * A Compose disposal result that makes the language bar visible again, by calling the given setter
 * with true when the effect is disposed.
 */
package com.example.onehealth.auth

import androidx.compose.runtime.DisposableEffectResult

class LanguageBarVisibilityRestorer(private val setLanguageBarVisible: (Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() = setLanguageBarVisible(true)
}
