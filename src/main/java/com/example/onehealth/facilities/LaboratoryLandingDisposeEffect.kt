/*
 * Disposable result that calls setInline(false) when the effect is disposed.
 */
package com.example.onehealth.facilities

import androidx.compose.runtime.DisposableEffectResult

class LaboratoryLandingDisposeEffect(
    private val setInline: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() = setInline(false)
}
