/*
 * Lets a Compose DisposableEffect shut the speaker down when the effect leaves composition.
 */
package com.example.onehealth.accessibility

import androidx.compose.runtime.DisposableEffectResult

class SpeakerDisposable(private val speaker: OneHealthSpeaker) : DisposableEffectResult {
    override fun dispose() {
        speaker.shutdown()
    }
}
