/*
 * Sends the chosen session's id with the patient, phone and request id to the bookings endpoint
 * through call, keeps the returned booking in confirmed, clears the selection, form and QR flags,
 * then reloads through loadBookings with the same shared state.
 */
package com.example.onehealth.facilities

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.onehealth.requests.MyRequestsOfflineStore
import org.json.JSONObject

// Books the selected session, then resets the form and reloads; failures go to the error state.
internal suspend fun confirmBooking(session:JSONObject,busy:MutableState<Boolean>,patient:MutableState<String>,phone:MutableState<String>,requestId:MutableState<String>,request:suspend(String,JSONObject?)->JSONObject,context:Context,language:String,confirmed:MutableState<JSONObject?>,selected:MutableState<JSONObject?>,form:MutableState<Boolean>,showQr:MutableState<Boolean>,requestStore:MyRequestsOfflineStore,historyOnly:Boolean,bookings:MutableState<List<JSONObject>>,mine:MutableState<Boolean>,sessions:MutableState<List<JSONObject>>,departmentMaster:MutableState<List<JSONObject>>,offlineHistory:MutableState<Boolean>,error:MutableState<String>):Unit{
// The finally block lowers busy after loadBookings returns, so busy ends false whatever
// loadBookings set.
busy.value=true
try{
// A session without an "id" throws here, and the message lands in error.
val d=call(request,context,language,"/api/device/hospital/bookings",JSONObject().put("session",session.getString("id")).put("patient",patient.value).put("phone",phone.value).put("clientId",requestId.value))
// A response without "booking" throws before the form is reset.
confirmed.value=d.getJSONObject("booking")
selected.value=null
form.value=false
showQr.value=false
loadBookings(requestStore,historyOnly,busy,bookings,mine,request,context,language,sessions,departmentMaster,offlineHistory,selected,confirmed,error)
}catch(e:Exception){error.value=e.message.orEmpty()}finally{busy.value=false}}
