/*
 * A DisposableEffect result whose disposal does nothing, for effects without cleanup.
 */
package com.example.onehealth.accessibility

import androidx.compose.runtime.DisposableEffectResult

class NoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
