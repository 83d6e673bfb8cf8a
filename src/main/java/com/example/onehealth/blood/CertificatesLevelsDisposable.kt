package com.example.onehealth.blood

import androidx.compose.runtime.DisposableEffectResult

// Certificates/levels screen — disposable that resets the inline flag

internal class CertificatesLevelsDisposable(private val setInline: (Boolean) -> Unit) : DisposableEffectResult {

    /**
     * Leaving composition always clears the inline flag so it does not persist after this screen
     * is gone.
     */
    override fun dispose() = setInline(false)

}
