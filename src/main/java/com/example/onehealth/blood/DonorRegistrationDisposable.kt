/*
 * Gives the donor registration effect a cleanup that sets the inline flag back to false.
 */
package com.example.onehealth.blood

import androidx.compose.runtime.DisposableEffectResult

class DonorRegistrationDisposable(
    private val setInline: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        setInline(false)
    }
}
