/*
 * Forwards to refreshDirectory, passing the caller's directory and message states through
 * unchanged. Whatever that function writes lands in the caller's Compose state.
 */
package com.example.onehealth.blood

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.onehealth.facilities.CareDirectory

internal suspend fun refreshDirectoryState(
    context: Context,
    directoryState: MutableState<CareDirectory>,
    directoryMessageState: MutableState<String>,
) =
    refreshDirectory(
        context = context,
        directory = directoryState,
        directoryMessage = directoryMessageState,
    )
