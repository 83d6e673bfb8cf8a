package com.example.onehealth.facilities

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.onehealth.requests.MyRequestsOfflineStore
import org.json.JSONObject

// Loads the booking screen data when the screen opens.
internal suspend fun loadBookingsOnOpen(requestStore: MyRequestsOfflineStore,historyOnly:Boolean,busy:MutableState<Boolean>,bookings:MutableState<List<JSONObject>>,mine:MutableState<Boolean>,request:suspend(String,JSONObject?)->JSONObject,context:Context,language:String,sessions:MutableState<List<JSONObject>>,departmentMaster:MutableState<List<JSONObject>>,offlineHistory:MutableState<Boolean>,selected:MutableState<JSONObject?>,confirmed:MutableState<JSONObject?>,error:MutableState<String>):Unit=loadBookings(requestStore,historyOnly,busy,bookings,mine,request,context,language,sessions,departmentMaster,offlineHistory,selected,confirmed,error)
