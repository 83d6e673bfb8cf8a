/*
 * Groups a donor's registration flags, profile fields, eligibility, donation counts and
 * certificate and history lists into one value for display code to read.
 */
package com.example.onehealth.blood

import org.json.JSONArray

/**
 * As a data class, copy() reuses the same JSONArray objects, so changing an array through one
 * snapshot also changes it in every copy.
 */
internal data class DonorUiSnapshot(
    val registered: Boolean,
    val queued: Boolean,
    val name: String,
    val donorId: String,
    val qrPayload: String,
    val bloodGroup: String,
    val dob: Long,
    val township: String,
    val city: String,
    val phone: String,
    val registrationDate: Long,
    val eligibility: String,
    val available: Boolean,
    val donationType: String,
    val nextEligible: Long,
    val totalDonations: Int,
    val level: String,
    val certificateCount: Int,
    val certificates: JSONArray,
    val donationCertificates: JSONArray,
    val history: JSONArray
)
