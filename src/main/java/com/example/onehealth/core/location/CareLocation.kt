package com.example.onehealth.core.location

import java.io.Serializable

/**
 * A point care services work from: a saved or shared location, or the device's current fix
 * (SharedLocationService fills township, city and accuracy). Serializable so screens can keep it
 * in rememberSaveable.
 */
data class CareLocation(
 val lat: Double,
 val lng: Double,
 val address: String,
 val update: Boolean = false,
 val township: String = "",
 val city: String = "",
 val accuracyMeters: Float? = null,
) : Serializable
