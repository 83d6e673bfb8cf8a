/*
 * Immutable road record: numeric id, three names, a type string and ordered OfflineLatLon points.
 */
package com.example.onehealth.accessibility

data class OfflineRoad(
    val id: Long,
    val name: String,
    val nameMm: String,
    val nameEn: String,
    val type: String,
    val points: List<OfflineLatLon>,
) {
    /**
     * Same fallback as OfflineLandmark: nameMm, then name, then nameEn.
     */
    val spokenName: String get() = nameMm.ifBlank { name.ifBlank { nameEn } }
}
