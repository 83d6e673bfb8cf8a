package com.example.onehealth.core.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Sends the queued requests; asks WorkManager to run again while some are still waiting. */
class RequestSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        if (RequestQueue(applicationContext).drain()) Result.retry() else Result.success()
}
