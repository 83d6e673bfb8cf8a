package com.example.onehealth.home

import android.annotation.SuppressLint
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Requests a single current location fix at balanced power accuracy. The request is cancelled
 * together with the coroutine; a failed lookup is rethrown to the caller.
 */
@SuppressLint("MissingPermission")
internal class CurrentLocationFetcher(private val client: FusedLocationProviderClient) {
    suspend fun fetch(): Location? = suspendCancellableCoroutine { cont ->
        val source = CancellationTokenSource()
        // Cancelling the coroutine cancels the token, so the location request stops rather than
        // running unobserved.
        cont.invokeOnCancellation { source.cancel() }
        // Success may deliver null when no fix is available; failures throw, unlike
        // LastLocationFetcher, which returns null.
        client.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, source.token)
            .addOnSuccessListener { if (cont.isActive) cont.resume(it) }
            .addOnFailureListener { if (cont.isActive) cont.resumeWithException(it) }
    }
}
