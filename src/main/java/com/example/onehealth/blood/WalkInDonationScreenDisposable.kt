/*
 * Returned by WalkInDonationScreen's effect; leaving the screen calls setInline(false).
 */
package com.example.onehealth.blood

import androidx.compose.runtime.DisposableEffectResult

class WalkInDonationScreenDisposable(
    private val setInline: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() = setInline(false)
}
