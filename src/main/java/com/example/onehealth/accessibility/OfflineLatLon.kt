/*
 * Immutable latitude/longitude pair; OfflineRoad stores its points as a list of these.
 */
package com.example.onehealth.accessibility

data class OfflineLatLon(
    val lat: Double,
    val lon: Double,
)
