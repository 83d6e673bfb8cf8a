/*
 * This disposal result calls setInline with false when the effect leaves composition.
 */
package com.example.onehealth.facilities

import androidx.compose.runtime.DisposableEffectResult

class OnDisposeEffect(private val setInline: (Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() = setInline(false)
}
