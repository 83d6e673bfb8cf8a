/*
 * Passes the context and the busy, coordinate, address and message states unchanged to
 * locateSharedLocation, which does all of the work.
 */
package com.example.onehealth.facilities

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun requestSharedLocation(
    context: Context,
    busy: MutableState<Boolean>,
    lat: MutableState<String>,
    lng: MutableState<String>,
    address: MutableState<String>,
    message: MutableState<String>
) {
    locateSharedLocation(
        context,
        busy,
        lat,
        lng,
        address,
        message
    )
}
