/*
 * Clears the back handler by passing null to the callback when the effect leaves composition.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.DisposableEffectResult

class EmergencyTeamPortalOnDispose(private val onBackAvailable: ((() -> Unit)?) -> Unit) : DisposableEffectResult {
    override fun dispose() {
        onBackAvailable(null)
    }
}
