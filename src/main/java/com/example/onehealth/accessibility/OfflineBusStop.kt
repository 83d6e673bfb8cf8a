/*
 * Holds one offline bus stop with Myanmar and English text, and its derived properties choose what
 * gets announced.
 */
package com.example.onehealth.accessibility

data class OfflineBusStop(
    val id: String,
    val lat: Double,
    val lon: Double,
    val nameMm: String,
    val nameEn: String,
    val roadMm: String,
    val roadEn: String,
    val townshipMm: String,
    val townshipEn: String,
    val services: List<String>,
    val source: String
) {
    /**
     * Falls back from Myanmar name to English name, Myanmar road, then English road. Blank text,
     * meaning empty or whitespace, counts as missing.
     */
    val spokenName: String get() = nameMm.ifBlank { nameEn.ifBlank { roadMm.ifBlank { roadEn } } }
    val spokenRoad: String get() = roadMm.ifBlank { roadEn }
    val spokenTownship: String get() = townshipMm.ifBlank { townshipEn }
}
