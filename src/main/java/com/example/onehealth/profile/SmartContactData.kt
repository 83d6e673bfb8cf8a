/*
 * Holds sixteen read-only text fields for contact, social-network and medical details as one
 * immutable value type with generated equality and copy.
 */
package com.example.onehealth.profile

/**
 * Every field defaults to an empty string, so the no-argument constructor works and copy can set
 * any single field.
 */
internal data class SmartContactData(
    val name: String = "",
    val phone: String = "",
    val email: String = "",
    val organization: String = "",
    val position: String = "",
    val address: String = "",
    val website: String = "",
    val viber: String = "",
    val telegram: String = "",
    val facebook: String = "",
    val youtube: String = "",
    val twitter: String = "",
    val instagram: String = "",
    val bloodGroup: String = "",
    val emergencyContact: String = "",
    val allergies: String = ""
)
