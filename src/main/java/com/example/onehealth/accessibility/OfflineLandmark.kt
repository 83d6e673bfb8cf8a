/*
 * Immutable landmark record with coordinates, three name fields and a category.
 */
package com.example.onehealth.accessibility

data class OfflineLandmark(
    val id: String,
    val lat: Double,
    val lon: Double,
    val name: String,
    val nameMm: String,
    val nameEn: String,
    val category: String,
) {
    /**
     * Uses nameMm first, then name, then nameEn, skipping blank ones.
     */
    val spokenName: String get() = nameMm.ifBlank { name.ifBlank { nameEn } }
}
