/*
 * Position state along an OfflineYbsRoute: distance to its line, nearest and next stops, remaining
 * count, deviation flag.
 */
package com.example.onehealth.accessibility

data class OfflineYbsProgress(
    val route: OfflineYbsRoute,
    val distanceToRouteMeters: Double,
    val nearestStop: OfflineNearby<OfflineBusStop>?,
    val nextStop: OfflineBusStop?,
    val stopsRemaining: Int,
    val deviated: Boolean,
)
