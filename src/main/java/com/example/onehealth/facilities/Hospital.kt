package com.example.onehealth.facilities

/** A hospital row of the care directory; coordinates are null where the dataset has none. */
internal data class Hospital(
    val nameEn: String,
    val nameMm: String,
    val townshipId: String,
    val code: String,
    val latitude: Double?,
    val longitude: Double?,
)
