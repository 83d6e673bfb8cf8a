/*
 * Clears the tracking request id and draft state when a Compose disposable effect ends.
 */
package com.example.onehealth

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class TransportationStateDisposable(
    private val trackingRequestIdState: MutableState<String>,
    private val draftState: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        // Both are reset to empty strings, not null.
        trackingRequestIdState.value = ""
        draftState.value = ""
    }
}
