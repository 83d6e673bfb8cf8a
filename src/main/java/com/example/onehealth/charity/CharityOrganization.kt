/*
 * Describes a registered charity organization, with enum-typed verification and availability
 * states. It converts to and from a JSONObject using matching keys. fromJSONObject fills defaults
 * for missing keys and does not fail on stored enum names it cannot parse.
 */
package com.example.onehealth.charity

import java.util.UUID

import org.json.JSONObject

/**
 * A new organization gets a random UUID id and starts as Submitted and OpenNow, with createdAt set
 * when it is constructed.
 */
data class CharityOrganization(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val regNo: String,
    val type: String,
    val township: String,
    val address: String,
    val contact: String,
    val phone: String,
    val serviceArea: String,
    val availableVehicles: Int,
    val emergencyServices: String,
    val verificationStatus: VerificationStatus = VerificationStatus.Submitted,
    val availability: OrgAvailability = OrgAvailability.OpenNow,
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * The two enums are stored by name so that fromJSONObject can rebuild them with valueOf.
     */
    fun toJSONObject(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("regNo", regNo)
        .put("type", type)
        .put("township", township)
        .put("address", address)
        .put("contact", contact)
        .put("phone", phone)
        .put("serviceArea", serviceArea)
        .put("availableVehicles", availableVehicles)
        .put("emergencyServices", emergencyServices)
        .put("verificationStatus", verificationStatus.name)
        .put("availability", availability.name)
        .put("createdAt", createdAt)

    companion object {
        fun fromJSONObject(json: JSONObject): CharityOrganization {
            // Absent strings become empty, type becomes "Rescue" and availableVehicles becomes 1.
            // An absent id or createdAt is regenerated, so such a record gets a new id and
            // timestamp each time it is parsed.
            return CharityOrganization(
                id = json.optString("id", UUID.randomUUID().toString()),
                name = json.optString("name"),
                regNo = json.optString("regNo"),
                type = json.optString("type", "Rescue"),
                township = json.optString("township"),
                address = json.optString("address"),
                contact = json.optString("contact"),
                phone = json.optString("phone"),
                serviceArea = json.optString("serviceArea"),
                availableVehicles = json.optInt("availableVehicles", 1),
                emergencyServices = json.optString("emergencyServices"),
                // Unknown enum names fall back to the defaults
                verificationStatus = runCatching {
                    // valueOf is case-sensitive and throws on an unrecognized name, so a stored
                    // "submitted" or "Pending" is caught by runCatching and becomes Submitted.
                    VerificationStatus.valueOf(json.optString("verificationStatus", "Submitted"))
                }.getOrDefault(VerificationStatus.Submitted),
                availability = runCatching {
                    // The same applies here: an empty or unrecognized availability name becomes
                    // OpenNow.
                    OrgAvailability.valueOf(json.optString("availability", "OpenNow"))
                }.getOrDefault(OrgAvailability.OpenNow),
                createdAt = json.optLong("createdAt", System.currentTimeMillis())
            )
        }
    }
}
