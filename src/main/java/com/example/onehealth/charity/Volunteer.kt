/*
 * Holds one volunteer record and converts it to and from org.json objects, so that what
 * toJSONObject writes, fromJSONObject can read back. Skills travel as a JSON array of strings.
 * Missing fields on read fall back to the same defaults the constructor uses, and an empty
 * preferredOrgId string stands for null.
 */
package com.example.onehealth.charity

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class Volunteer(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val phone: String,
    val township: String,
    val skills: List<String> = listOf(VolunteerSkill.FirstAid.name),
    val availability: String = "Available Weekends",
    val serviceArea: String,
    val preferredOrgId: String? = null,
    val status: String = "Active",
    val createdAt: Long = System.currentTimeMillis()
) {
    fun toJSONObject(): JSONObject {
        val arr = JSONArray()
        // The list is copied into a JSONArray one element at a time, so the stored value is a real
        // JSON array rather than a string.
        skills.forEach { arr.put(it) }
        return JSONObject()
            .put("id", id)
            .put("name", name)
            .put("phone", phone)
            .put("township", township)
            .put("skills", arr)
            .put("availability", availability)
            .put("serviceArea", serviceArea)
            .put("preferredOrgId", preferredOrgId ?: "")
            .put("status", status)
            .put("createdAt", createdAt)
    }

    companion object {
        fun fromJSONObject(json: JSONObject): Volunteer {
            // optJSONArray gives null when the key is absent or is not an array, and the skill
            // list then stays empty.
            val skillsArr = json.optJSONArray("skills")
            val skillsList = mutableListOf<String>()
            if (skillsArr != null) {
                for (i in 0 until skillsArr.length()) {
                    skillsList.add(skillsArr.getString(i))
                }
            }
            // A missing id gets a fresh random UUID and a missing createdAt gets the current time.
            // An empty or absent skills array, such as "skills":[], becomes [FirstAid].
            return Volunteer(
                id = json.optString("id", UUID.randomUUID().toString()),
                name = json.optString("name"),
                phone = json.optString("phone"),
                township = json.optString("township"),
                skills = skillsList.ifEmpty { listOf(VolunteerSkill.FirstAid.name) },
                availability = json.optString("availability", "Available Weekends"),
                serviceArea = json.optString("serviceArea"),
                preferredOrgId = json.optString("preferredOrgId").ifBlank { null },
                status = json.optString("status", "Active"),
                createdAt = json.optLong("createdAt", System.currentTimeMillis())
            )
        }
    }
}
