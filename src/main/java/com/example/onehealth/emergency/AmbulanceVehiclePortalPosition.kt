/*
 * Posts the vehicle's latitude and longitude for request r to the vehicle endpoint, tagged with
 * the id of the assignment held in data, then reloads the portal state.
 */
package com.example.onehealth.emergency

import android.content.Context

import androidx.compose.runtime.MutableState

import org.json.JSONObject

suspend fun sendAmbulancePosition(
    repository: AmbulanceVehicleRepository,
    r: JSONObject,
    lat: Double,
    lng: Double,
    data: MutableState<JSONObject?>,
    context: Context,
    error: MutableState<String>,
    signed: MutableState<Boolean>,
    detail: MutableState<Boolean>
) {
    try {
        repository.call(
            "/api/vehicle/requests/${r.getString("id")}/position",
            JSONObject()
                .put("assignmentId", data.value!!.getJSONObject("assignment").getString("id"))
                .put("lat", lat).put("lng", lng)
        )
        // The refresh runs only if the post did not throw. A null data value also throws inside
        // the try, so it ends in error rather than escaping.
        refreshPortal(repository, context, data, error, signed, detail)
    } catch (e: Exception) {
        error.value = e.message.orEmpty()
    }
}
