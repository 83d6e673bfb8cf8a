/*
 * Compose effect cleanup that passes false to the useInlineHeader callback on dispose.
 */
package com.example.onehealth.blood

import androidx.compose.runtime.DisposableEffectResult

class HeaderVisibilityDisposable(
    private val useInlineHeader: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        useInlineHeader(false)
    }
}
