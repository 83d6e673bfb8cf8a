package com.example.onehealth.core.location

/**
 * The member's chosen location as LocationRepository keeps it. Coordinates are absent when only a
 * place was picked; source tells how it was chosen ("manual" or "gps").
 */
data class SavedLocation(
 val latitude: Double?,
 val longitude: Double?,
 val township: String,
 val city: String,
 val address: String,
 val source: String = "manual",
 val region: String = "",
) {
 val hasCoordinates: Boolean get() = latitude != null && longitude != null

 /** Township and city, or the address when neither is known. */
 val label: String get() = listOf(township, city).filter { it.isNotBlank() }.distinct().joinToString(", ").ifBlank { address }

 /** The address as entered, or the label when none was entered. */
 val fullAddress: String get() = address.ifBlank { label }
}
