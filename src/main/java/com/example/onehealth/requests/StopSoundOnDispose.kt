/*
 * Compose effect disposal that stops the popup alert sound, or does nothing without a handle.
 */
package com.example.onehealth.requests

import androidx.compose.runtime.DisposableEffectResult

import com.example.onehealth.notifications.PopupAlertSound

internal class StopSoundOnDispose(
    private val soundHandle: PopupAlertSound.Handle?
) : DisposableEffectResult {
    override fun dispose() {
        soundHandle?.stop()
    }
}
