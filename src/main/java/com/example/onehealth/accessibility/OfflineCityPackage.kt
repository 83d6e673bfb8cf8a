/*
 * Bundles all offline map data for one city package, namely roads, intersections, stops, routes
 * and landmarks, plus counts, timestamps and attribution lines.
 */
package com.example.onehealth.accessibility

data class OfflineCityPackage(
    val packageId: String,
    val generatedAt: String,
    val osmTimestamp: String,
    val roads: List<OfflineRoad>,
    val intersections: List<OfflineIntersection>,
    val busStops: List<OfflineBusStop>,
    val ybsRoutes: List<OfflineYbsRoute>,
    val landmarks: List<OfflineLandmark>,
    val stats: OfflineCityStats,
    val attribution: List<String>
)
