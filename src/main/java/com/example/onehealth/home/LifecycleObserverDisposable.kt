package com.example.onehealth.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Job

/** Unregisters the lifecycle observer and cancels the pending job when [RegionalBannerArt] leaves composition. */
internal class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val jobDelegate: MutableState<Job?>,
) : DisposableEffectResult {
    /**
     * Reads the job when disposed, so whichever job is current then is cancelled; null means
     * nothing pending.
     */
    override fun dispose() { lifecycle.removeObserver(observer); jobDelegate.value?.cancel() }
}
