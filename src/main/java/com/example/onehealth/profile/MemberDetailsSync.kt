package com.example.onehealth.profile

import android.content.Context
import java.util.concurrent.CancellationException

/** Sends the saved member details to the account now, or leaves them to the sync job when that fails. */
internal suspend fun saveMemberDetails(context: Context, busy: (Boolean) -> Unit, message: (String) -> Unit) {
    busy(true)
    try {
        if (MemberSyncManager.syncNow(context)) message("Saved and synced to your account")
        else {
            MemberSyncManager.trigger(context)
            message("Saved on this device. Sync will retry automatically.")
        }
    } finally {
        busy(false)
    }
}

/**
 * Loads the account's member details; local edits not yet sent go to the account first, so none is lost.
 * True once they are loaded, for the screen to show them.
 */
internal suspend fun loadMemberDetails(context: Context, busy: (Boolean) -> Unit, message: (String) -> Unit): Boolean {
    busy(true)
    try {
        if (!MemberSyncManager.syncNow(context)) {
            message("Local changes are not synced yet. Try again when online.")
            return false
        }
        MembershipStore.pull(context)
        message("Member details loaded")
        return true
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (error: Exception) {
        message(error.message.orEmpty())
        return false
    } finally {
        busy(false)
    }
}
