/*
 * Gets one high-accuracy fix from the fused location provider and names it with the platform
 * geocoder when one is present. Without a place, the address becomes coordinates such as
 * "16.800000, 96.150000".
 */
package com.example.onehealth.core.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Address
import android.location.Geocoder
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/** The device's current position, named through the platform geocoder where it can. */
object SharedLocationService {
 @SuppressLint("MissingPermission")
 suspend fun current(context: Context): CareLocation {
  // The token is passed to await, so cancelling the caller's coroutine also cancels the location
  // request.
  val source = CancellationTokenSource()
  val fix = LocationServices.getFusedLocationProviderClient(context)
   .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, source.token).await(source)
   ?: throw IllegalStateException("Current location is unavailable. Turn on location and retry.")
  // The geocoder lookup runs on the IO dispatcher because it is a blocking call.
  val place = withContext(Dispatchers.IO) { placeAt(context, fix.latitude, fix.longitude) }
  // Without a geocoder answer the coordinates stand for the address.
  val address = place?.takeIf { it.maxAddressLineIndex >= 0 }?.getAddressLine(0)
   ?: String.format(Locale.US, "%.6f, %.6f", fix.latitude, fix.longitude)
  // Township prefers subLocality over subAdminArea, and city prefers locality over adminArea.
  // Accuracy is null when the fix has none.
  return CareLocation(
   fix.latitude, fix.longitude, address,
   township = place?.subLocality ?: place?.subAdminArea.orEmpty(),
   city = place?.locality ?: place?.adminArea.orEmpty(),
   accuracyMeters = if (fix.hasAccuracy()) fix.accuracy else null,
  )
 }

 /**
  * Gives null when no geocoder is present, when the lookup throws, or when it finds nothing.
  */
 @Suppress("DEPRECATION")
 private fun placeAt(context: Context, lat: Double, lng: Double): Address? =
  if (!Geocoder.isPresent()) null
  else runCatching { Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1)?.firstOrNull() }.getOrNull()
}
