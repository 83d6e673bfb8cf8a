/*
 * Passes its repository, context and state holders straight to refresh in the same order, so its
 * behaviour and result are refresh's own.
 */
package com.example.onehealth.emergency

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshPortal(
    repository: AmbulanceVehicleRepository,
    context: Context,
    data: MutableState<JSONObject?>,
    error: MutableState<String>,
    signed: MutableState<Boolean>,
    detail: MutableState<Boolean>
) = refresh(repository, context, data, error, signed, detail)
