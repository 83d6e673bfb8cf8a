/*
 * Shuts the speaker down when its DisposableEffect is disposed, releasing the engine.
 */
package com.example.onehealth.accessibility

import androidx.compose.runtime.DisposableEffectResult

class SpeakerDisposable(
    private val speaker: OneHealthSpeaker
) : DisposableEffectResult {
    override fun dispose() = speaker.shutdown()
}
