package com.example.onehealth.profile

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * The WorkManager job behind MemberSyncManager's "member-profile-sync" and "member-profile-repair":
 * pushes local membership edits, and asks for a retry (with the manager's backoff) when the push
 * did not go through while a session is still connected.
 */
class MemberProfileSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        if (MemberSyncManager.syncNow(applicationContext) || !MemberSyncManager.connected(applicationContext)) {
            Result.success()
        } else {
            Result.retry()
        }
}
