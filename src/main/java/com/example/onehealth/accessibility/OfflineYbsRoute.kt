/*
 * Route with display name and colour, ordered stop ids and polyline points.
 */
package com.example.onehealth.accessibility

data class OfflineYbsRoute(
    val id: String,
    val name: String,
    val color: String,
    val stopIds: List<String>,
    val points: List<OfflineLatLon>,
)
