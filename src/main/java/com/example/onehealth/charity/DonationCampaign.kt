/*
 * Holds one fundraising campaign as an immutable record and converts it to and from org.json
 * objects under the same ten keys, so the output of toJSONObject can be read back by
 * fromJSONObject.
 */
package com.example.onehealth.charity

import java.util.UUID

data class DonationCampaign(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val description: String,
    val orgId: String,
    val goalAmount: Double,
    val collectedAmount: Double = 0.0,
    val startDate: Long = System.currentTimeMillis(),
    val deadline: Long = System.currentTimeMillis() + (30L * 24 * 60 * 60 * 1000),
    val status: String = "Active",
    val updates: List<String> = emptyList()
) {
    /**
     * Copies updates into a JSONArray in list order, and keeps both timestamps as
     * epoch-millisecond numbers.
     */
    fun toJSONObject(): org.json.JSONObject {
        val updatesArray = org.json.JSONArray()
        updates.forEach { updatesArray.put(it) }
        return org.json.JSONObject()
            .put("id", id)
            .put("title", title)
            .put("description", description)
            .put("orgId", orgId)
            .put("goalAmount", goalAmount)
            .put("collectedAmount", collectedAmount)
            .put("startDate", startDate)
            .put("deadline", deadline)
            .put("status", status)
            .put("updates", updatesArray)
    }

    companion object {
        fun fromJSONObject(json: org.json.JSONObject): DonationCampaign {
            val updatesList = mutableListOf<String>()
            // A missing or non-array updates key gives an empty list rather than an error.
            val uArray = json.optJSONArray("updates")
            if (uArray != null) {
                for (i in 0 until uArray.length()) {
                    updatesList.add(uArray.getString(i))
                }
            }
            // Absent keys fall back to defaults: a fresh random id, so the same id-less JSON
            // parses to a different campaign on each call; empty text fields; a goal of 100000.0;
            // and a deadline 30 days from parse time, not from startDate.
            return DonationCampaign(
                id = json.optString("id", UUID.randomUUID().toString()),
                title = json.optString("title"),
                description = json.optString("description"),
                orgId = json.optString("orgId"),
                goalAmount = json.optDouble("goalAmount", 100000.0),
                collectedAmount = json.optDouble("collectedAmount", 0.0),
                startDate = json.optLong("startDate", System.currentTimeMillis()),
                deadline = json.optLong("deadline", System.currentTimeMillis() + (30L * 24 * 60 * 60 * 1000)),
                status = json.optString("status", "Active"),
                updates = updatesList
            )
        }
    }
}
