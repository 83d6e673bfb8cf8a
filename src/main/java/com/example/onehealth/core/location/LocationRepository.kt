package com.example.onehealth.core.location

import android.content.Context
import org.json.JSONObject

/** Keeps the member's chosen location on the device, in prefs "onehealth_location" under "selected". */
class LocationRepository(context: Context) {
 private val prefs = context.getSharedPreferences("onehealth_location", Context.MODE_PRIVATE)

 fun saved(): SavedLocation? {
  val json = prefs.getString("selected", null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
  return SavedLocation(
   json.optDouble("latitude").takeUnless { it.isNaN() },
   json.optDouble("longitude").takeUnless { it.isNaN() },
   json.optString("township"),
   json.optString("city"),
   json.optString("address"),
   json.optString("source", "manual"),
   json.optString("region"),
  )
 }

 fun save(location: SavedLocation) {
  val json = JSONObject()
   .put("latitude", location.latitude ?: JSONObject.NULL).put("longitude", location.longitude ?: JSONObject.NULL)
   .put("township", location.township).put("city", location.city).put("address", location.address)
   .put("source", location.source).put("region", location.region)
  if (!prefs.edit().putString("selected", json.toString()).commit()) throw IllegalStateException("Could not save the location on this device.")
 }

 /** Coordinates entered by hand keep the saved township and city; with no city, the address stands for it. */
 fun save(lat: Double, lng: Double, address: String) {
  val previous = saved()
  save(SavedLocation(lat, lng, previous?.township.orEmpty(), previous?.city.orEmpty().ifBlank { address }, address))
 }
}
