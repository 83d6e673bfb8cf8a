package com.example.onehealth.facilities

/** A township of the care directory: its id, its English name and the state or region it lies in. */
data class Township(
    val id: String,
    val name: String,
    val region: String,
)
