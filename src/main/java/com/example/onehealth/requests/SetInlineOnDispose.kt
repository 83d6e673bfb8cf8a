/*
 * Compose effect disposal that calls setInline with false when the effect leaves.
 */
package com.example.onehealth.requests

import androidx.compose.runtime.DisposableEffectResult

internal class SetInlineOnDispose(
    private val setInline: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        setInline(false)
    }
}
