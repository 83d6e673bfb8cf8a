/*
 * Holds one hospital result: coordinates and distance are nullable, and the trailing fields
 * default to empty, null or false, so callers may omit them.
 */
package com.example.onehealth.facilities

data class NearbyHospital(val id: String, val name: String, val address: String, val type: String,
                          val lat: Double?, val lng: Double?, val distance: Double?,
                          val phone: String = "", val services: Set<String> = emptySet(),
                          val open: Boolean? = null, val hours: String = "", val eta: Int? = null,
                          val verified: Boolean = false)
