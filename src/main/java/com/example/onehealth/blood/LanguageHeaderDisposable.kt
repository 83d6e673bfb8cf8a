package com.example.onehealth.blood

import androidx.compose.runtime.DisposableEffectResult

/**
 * A disposable effect that turns the inline language header off again
 * when it is disposed.
 */
internal class LanguageHeaderDisposable(
    private val setInlineLanguageHeader: (Boolean) -> Unit,
) : DisposableEffectResult {
        /**
         * Always passes false, whatever the effect set when it started.
         */
        override fun dispose() {
            setInlineLanguageHeader(false)
        }
    }
