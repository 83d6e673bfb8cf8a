/*
 * Immutable named route to a destination, keeping its OfflineRoutePoint entries in list order.
 */
package com.example.onehealth.accessibility

data class OfflineRoute(
    val id: String,
    val name: String,
    val destination: String,
    val points: List<OfflineRoutePoint>,
)
