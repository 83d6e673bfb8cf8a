package com.example.onehealth.home

import androidx.compose.runtime.DisposableEffectResult

/**
 * When its effect leaves composition or restarts, dispose calls setInline(false).
 */
private class SetInlineFalseOnDispose(
    private val setInline: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        setInline(false)
    }
}
