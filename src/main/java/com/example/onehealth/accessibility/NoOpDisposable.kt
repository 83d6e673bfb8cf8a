/*
 * Effect result for effects that start nothing, so disposal does nothing.
 */
package com.example.onehealth.accessibility

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
