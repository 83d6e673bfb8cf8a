/*
 * One route point: coordinates plus label, kind and instruction text.
 */
package com.example.onehealth.accessibility

data class OfflineRoutePoint(
    val latitude: Double,
    val longitude: Double,
    val label: String,
    val kind: String,
    val instruction: String,
)
