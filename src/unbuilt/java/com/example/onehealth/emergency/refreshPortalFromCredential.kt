/*
 * A private twin of refreshPortal: it forwards the same repository, context and states unchanged
 * to refresh, and returns whatever refresh returns.
 */
package com.example.onehealth.emergency

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun refreshPortalFromCredential(
    repository: AmbulanceVehicleRepository,
    context: Context,
    data: MutableState<JSONObject?>,
    error: MutableState<String>,
    signed: MutableState<Boolean>,
    detail: MutableState<Boolean>
) = refresh(repository, context, data, error, signed, detail)
