/*
 * Pairs one read-only Boolean flag with each of the sixteen field names used in SmartContactData,
 * as an immutable value.
 */
package com.example.onehealth.profile

/**
 * Defaults set name, phone, email, organization and position to true and the other eleven flags to
 * false; copy changes individual flags.
 */
internal data class SmartVisibility(
    val name: Boolean = true,
    val phone: Boolean = true,
    val email: Boolean = true,
    val organization: Boolean = true,
    val position: Boolean = true,
    val address: Boolean = false,
    val website: Boolean = false,
    val viber: Boolean = false,
    val telegram: Boolean = false,
    val facebook: Boolean = false,
    val youtube: Boolean = false,
    val twitter: Boolean = false,
    val instagram: Boolean = false,
    val bloodGroup: Boolean = false,
    val emergencyContact: Boolean = false,
    val allergies: Boolean = false
)
