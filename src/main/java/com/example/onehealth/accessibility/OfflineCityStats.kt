/*
 * Per-category counts for a city package, each defaulting to zero when not supplied.
 */
package com.example.onehealth.accessibility

data class OfflineCityStats(
    val roads: Int = 0,
    val intersections: Int = 0,
    val ybsStops: Int = 0,
    val osmStops: Int = 0,
    val ybsRoutes: Int = 0,
    val landmarks: Int = 0
)
