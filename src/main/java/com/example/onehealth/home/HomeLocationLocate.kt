/*
 * Forwards a location lookup to locate, passing every argument unchanged and in the same order.
 */
package com.example.onehealth.home

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.onehealth.core.location.SavedLocation
import com.example.onehealth.facilities.CareDirectory

/**
 * It adds no logic of its own and returns whatever locate returns. Because it suspends, callers
 * must run it inside a coroutine.
 */
internal suspend fun locateHomeLocation(
    acquire: suspend (Context) -> SavedLocation,
    context: Context,
    directory: CareDirectory,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    pending: MutableState<SavedLocation?>,
    township: MutableState<String?>,
    city: MutableState<String?>,
    address: MutableState<String?>,
    region: MutableState<String?>,
) = locate(acquire, context, directory, busy, message, pending, township, city, address, region)
