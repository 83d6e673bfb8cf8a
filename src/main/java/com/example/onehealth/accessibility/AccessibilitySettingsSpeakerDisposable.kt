/*
 * Shuts down the given OneHealthSpeaker when a Compose DisposableEffect that returns this result
 * leaves composition.
 */
package com.example.onehealth.accessibility

import androidx.compose.runtime.DisposableEffectResult

class AccessibilitySettingsSpeakerDisposable(
    private val speaker: OneHealthSpeaker,
) : DisposableEffectResult {
    override fun dispose() {
        speaker.shutdown()
    }
}
