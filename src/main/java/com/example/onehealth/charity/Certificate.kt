/*
 * Holds one certificate record and converts it to and from a JSONObject. The constructor defaults
 * fill in an id, the current time and a reference code. fromJSONObject reads the same keys that
 * toJSONObject writes.
 */
package com.example.onehealth.charity

import java.util.UUID

import org.json.JSONObject

/**
 * The default id takes the last six digits of the current epoch millis, so 1700000123456 gives
 * "CERT-123456"; verificationRef is the first eight characters of a random UUID in uppercase.
 */
data class Certificate(
    val id: String = "CERT-${System.currentTimeMillis().toString().takeLast(6)}",
    val holderName: String,
    val activity: String,
    val date: Long = System.currentTimeMillis(),
    val verificationRef: String = UUID.randomUUID().toString().take(8).uppercase()
) {
    fun toJSONObject(): JSONObject = JSONObject()
        .put("id", id)
        .put("holderName", holderName)
        .put("activity", activity)
        .put("date", date)
        .put("verificationRef", verificationRef)

    companion object {
        fun fromJSONObject(json: JSONObject): Certificate {
            // optString without a default gives an empty name or activity when the key is absent,
            // and a missing reference becomes the fixed "OH-REF" rather than a random one.
            return Certificate(
                id = json.optString("id", "CERT-${System.currentTimeMillis().toString().takeLast(6)}"),
                holderName = json.optString("holderName"),
                activity = json.optString("activity"),
                date = json.optLong("date", System.currentTimeMillis()),
                verificationRef = json.optString("verificationRef", "OH-REF")
            )
        }
    }
}
