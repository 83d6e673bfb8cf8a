/*
 * Generic data class pairing an item of any type with a distanceMeters value.
 */
package com.example.onehealth.accessibility

data class OfflineNearby<T>(
    val item: T,
    val distanceMeters: Double,
)
