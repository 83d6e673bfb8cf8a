/*
 * Holds one hospital choice: code, name, township labels, optional coordinates and distance, and
 * search text.
 */
package com.example.onehealth.facilities

data class HospitalOption(
    val code: String,
    val name: String,
    val township: String,
    val townshipDisplay: String,
    val latitude: Double?,
    val longitude: Double?,
    val distanceKm: Double?,
    val searchText: String,
)
