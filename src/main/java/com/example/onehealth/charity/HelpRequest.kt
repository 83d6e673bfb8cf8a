/*
 * Describes one request for help and round-trips it through a JSONObject. toJSONObject writes
 * enums by name, photos as a JSON array and absent assignment ids as empty strings. fromJSONObject
 * reverses this, turning blank ids back into null and replacing missing or unknown enum names with
 * the constructor defaults, so a bad enum value never throws.
 */
package com.example.onehealth.charity

import org.json.JSONArray
import org.json.JSONObject

/**
 * The default id is REQ- plus the last 8 digits of the millisecond clock, so 1700000012345 gives
 * REQ-00012345. Two requests built in the same millisecond get the same id.
 */
data class HelpRequest(
    val id: String = "REQ-" + System.currentTimeMillis().toString().takeLast(8),
    val category: HelpRequestCategory = HelpRequestCategory.Ambulance,
    val urgency: HelpRequestUrgency = HelpRequestUrgency.Urgent,
    val location: String,
    val photos: List<String> = emptyList(),
    val description: String,
    val patientInfo: String,
    val timelineStatus: TimelineStatus = TimelineStatus.Received,
    val assignedOrgId: String? = null,
    val assignedTeamId: String? = null,
    val estArrival: String = "15-30 mins",
    val createdAt: Long = System.currentTimeMillis()
) {
    fun toJSONObject(): JSONObject {
        val array = JSONArray()
        photos.forEach { array.put(it) }
        return JSONObject()
            .put("id", id)
            .put("category", category.name)
            .put("urgency", urgency.name)
            .put("location", location)
            .put("photos", array)
            .put("description", description)
            .put("patientInfo", patientInfo)
            .put("timelineStatus", timelineStatus.name)
            .put("assignedOrgId", assignedOrgId ?: "")
            .put("assignedTeamId", assignedTeamId ?: "")
            .put("estArrival", estArrival)
            .put("createdAt", createdAt)
    }

    companion object {
        fun fromJSONObject(json: JSONObject): HelpRequest {
            val photosList = mutableListOf<String>()
            // optJSONArray returns null when photos is missing or is not an array, which leaves
            // the list empty.
            json.optJSONArray("photos")?.let { array ->
                for (i in 0 until array.length()) {
                    photosList.add(array.getString(i))
                }
            }

            // Blank assignedOrgId and assignedTeamId become null, mirroring how toJSONObject
            // writes null as an empty string. A missing createdAt becomes the time of reading.
            return HelpRequest(
                id = json.optString("id", "REQ-" + System.currentTimeMillis().toString().takeLast(8)),
                category = runCatching { HelpRequestCategory.valueOf(json.optString("category", HelpRequestCategory.Ambulance.name)) }.getOrDefault(HelpRequestCategory.Ambulance),
                urgency = runCatching { HelpRequestUrgency.valueOf(json.optString("urgency", HelpRequestUrgency.Urgent.name)) }.getOrDefault(HelpRequestUrgency.Urgent),
                location = json.optString("location"),
                photos = photosList,
                description = json.optString("description"),
                patientInfo = json.optString("patientInfo"),
                timelineStatus = runCatching { TimelineStatus.valueOf(json.optString("timelineStatus", TimelineStatus.Received.name)) }.getOrDefault(TimelineStatus.Received),
                assignedOrgId = json.optString("assignedOrgId").takeIf { it.isNotBlank() },
                assignedTeamId = json.optString("assignedTeamId").takeIf { it.isNotBlank() },
                estArrival = json.optString("estArrival", "15-30 mins"),
                createdAt = json.optLong("createdAt", System.currentTimeMillis())
            )
        }
    }
}
