package com.example.onehealth.blood

import androidx.compose.runtime.DisposableEffectResult

// Dashboard — disposable that resets the inline flag on leaving the dashboard

internal class DonorDashboardDisposable(private val setInline: (Boolean) -> Unit) : DisposableEffectResult {

    /**
     * Leaving the dashboard always resets the inline flag to false.
     */
    override fun dispose() = setInline(false)

}
