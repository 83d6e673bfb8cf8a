/*
 * Removes a lifecycle observer from the activity when the Compose disposable effect is disposed.
 */
package com.example.onehealth

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class ActivityObserverDisposable(
    private val activity: ComponentActivity?,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // A null activity makes disposal a no-op.
        activity?.lifecycle?.removeObserver(observer)
    }
}
