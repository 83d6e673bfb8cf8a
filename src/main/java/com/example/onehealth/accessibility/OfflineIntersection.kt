/*
 * Immutable intersection record holding latitude/longitude, a label and a list of road strings.
 */
package com.example.onehealth.accessibility

data class OfflineIntersection(
    val id: String,
    val lat: Double,
    val lon: Double,
    val label: String,
    val roads: List<String>,
)
