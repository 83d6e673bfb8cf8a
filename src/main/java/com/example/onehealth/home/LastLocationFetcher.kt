/*
 * Wraps the fused client's last-location task in a suspending call, so callers get the cached fix,
 * or null, without handling callback listeners themselves.
 */
package com.example.onehealth.home

import android.annotation.SuppressLint
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Reads the last cached location; a failed lookup yields null. */
@SuppressLint("MissingPermission")
internal class LastLocationFetcher(private val client: FusedLocationProviderClient) {
    /**
     * The isActive checks skip resuming once the caller's coroutine is cancelled, but the location
     * task itself is never cancelled and still runs to completion.
     */
    suspend fun fetch(): Location? = suspendCancellableCoroutine { cont ->
        client.lastLocation
            .addOnSuccessListener { if (cont.isActive) cont.resume(it) }
            .addOnFailureListener { if (cont.isActive) cont.resume(null) }
    }
}
