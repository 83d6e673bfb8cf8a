/*
 * Builds a CareDirectory from the context inside a suspend function, so callers run it from a
 * coroutine.
 */
package com.example.onehealth.blood

import android.content.Context

import com.example.onehealth.facilities.CareDirectory

internal suspend fun loadCareDirectory(context: Context): CareDirectory =
    CareDirectory(context)
