/*
 * Reports a profile save's result: if MemberSyncManager.syncNow returns true it reports synced,
 * otherwise it calls trigger and reports a local save awaiting retry.
 */
package com.example.onehealth.profile

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun syncProfileFeedback(
    context: Context,
    feedback: MutableState<String>,
) {
    feedback.value = when {
        MemberSyncManager.syncNow(context) -> "Profile saved and synced"
        else -> {
            MemberSyncManager.trigger(context)
            "Profile saved on this device. Sync will retry automatically."
        }
    }
}
