/*
 * Groups optional nearby offline matches for road, intersection, bus stop, hospital and general
 * landmark; any of them may be null.
 */
package com.example.onehealth.accessibility

internal data class AmbientSnapshot(
    val road: OfflineNearby<OfflineRoad>?,
    val intersection: OfflineNearby<OfflineIntersection>?,
    val stop: OfflineNearby<OfflineBusStop>?,
    val hospital: OfflineNearby<OfflineLandmark>?,
    val landmark: OfflineNearby<OfflineLandmark>?,
)
