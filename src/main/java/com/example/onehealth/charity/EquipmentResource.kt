/*
 * Holds one piece of equipment owned by an organisation and converts it to and from a JSONObject,
 * storing the status enum by its constant name.
 */
package com.example.onehealth.charity

import java.util.UUID

import org.json.JSONObject

data class EquipmentResource(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val status: EquipmentStatus = EquipmentStatus.Available,
    val orgId: String
) {
    fun toJSONObject(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("status", status.name)
        .put("orgId", orgId)

    companion object {
        // A missing id gets a fresh random UUID, and a missing or unrecognised status falls back
        // to Available instead of throwing.
        fun fromJSONObject(json: JSONObject): EquipmentResource = EquipmentResource(
            id = json.optString("id", UUID.randomUUID().toString()),
            name = json.optString("name"),
            status = runCatching { EquipmentStatus.valueOf(json.optString("status", EquipmentStatus.Available.name)) }.getOrDefault(EquipmentStatus.Available),
            orgId = json.optString("orgId")
        )
    }
}
