/*
 * Holds filter settings for nearby hospitals, where matches requires every criterion to hold.
 */
package com.example.onehealth.facilities

data class HospitalFilters(val type: String = "All", val services: Set<String> = emptySet(), val status: String = "All", val distance: Float = 25f) {
    /**
     * A distance of 25 or more means no limit, and a hospital with unknown distance fails any
     * lower limit.
     */
    fun matches(h: NearbyHospital) = (type == "All" || h.type == type) && h.services.containsAll(services) && (status == "All" || status == "Open Now" && h.open == true || status == "24 Hours" && h.hours == "24/7") && (distance >= 25f || (h.distance ?: Double.MAX_VALUE) <= distance)
}
