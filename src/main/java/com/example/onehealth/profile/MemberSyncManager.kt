/*
 * Uploads local membership edits to the server in the background through WorkManager, and syncNow
 * performs the upload itself. schedule keeps one 15-minute periodic job registered. trigger
 * re-registers that job and also queues a one-time job, but only when the session has a member and
 * token and the local store is flagged dirty. syncNow reads the same dirty flag and session from
 * MembershipStore and pushes. On a 409 conflict it takes the server profile and pushes one more
 * time.
 */
package com.example.onehealth.profile

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.network.CareApiException
import com.example.onehealth.core.network.ServerConfig
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Sends local membership edits to the server. A periodic repair job and a
 * one-time job both run MemberProfileSyncWorker; syncLock keeps syncs from
 * overlapping.
 */
object MemberSyncManager {
    private const val IMMEDIATE = "member-profile-sync"
    private const val PERIODIC = "member-profile-repair"
    private val syncLock = Mutex()

    /**
     * True only when both the stored member and token are non-blank; a missing key falls back to
     * the empty default and counts as not connected.
     */
    fun connected(context: Context): Boolean {
        val prefs = MembershipStore.backend(context)
        return !prefs.getString("member", "").isNullOrBlank() &&
            !prefs.getString("token", "").isNullOrBlank()
    }

    fun schedule(context: Context) {
        val appContext = context.applicationContext
        val loopback = ServerConfig.url(appContext).startsWith("http://127.0.0.1")
        val constraints = Constraints.Builder()
            .apply { if (!loopback) setRequiredNetworkType(NetworkType.CONNECTED) }
            .build()
        val request = PeriodicWorkRequestBuilder<MemberProfileSyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP leaves an already queued repair job untouched, so repeated calls do not restart its
        // 15-minute period.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    fun trigger(context: Context) {
        val appContext = context.applicationContext
        // Runs even when nothing is dirty, so each trigger also makes sure the repair job exists.
        schedule(appContext)
        if (connected(appContext) &&
            MembershipStore.local(appContext).getBoolean("membershipDirty", false)
        ) {
            val loopback = ServerConfig.url(appContext).startsWith("http://127.0.0.1")
            val constraints = Constraints.Builder()
                .apply { if (!loopback) setRequiredNetworkType(NetworkType.CONNECTED) }
                .build()
            val request = OneTimeWorkRequestBuilder<MemberProfileSyncWorker>()
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // REPLACE cancels a pending one-time sync and queues a fresh one, so quick successive
            // edits end in a single queued upload.
            WorkManager.getInstance(appContext).enqueueUniqueWork(
                IMMEDIATE,
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }
    }

    /**
     * Returns true when nothing is left to send or a push succeeded, and false when the caller
     * should retry later; the mutex lets only one sync run at a time.
     */
    suspend fun syncNow(context: Context): Boolean = syncLock.withLock {
        val appContext = context.applicationContext
        val local = MembershipStore.local(appContext)
        if (!local.getBoolean("membershipDirty", false)) return true
        if (!connected(appContext)) return false
        val prefs = MembershipStore.backend(appContext)
        val token = prefs.getString("token", "") ?: ""
        try {
            MembershipStore.push(appContext)
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: CareApiException) {
            // Any status except 409 is a plain failure, and a 401 also clears the stored session.
            if (error.statusCode != 409) {
                if (error.statusCode == 401) {
                    AccountRepository(appContext).clearSession()
                }
                return false
            }
            // Fetches the server profile with the saved token; any failure here ends the attempt
            // with false.
            val remote = try {
                CareApi.request(ServerConfig.url(appContext), "/api/device/profile", token = token)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (ignored: Exception) {
                return false
            }
            // On a conflict, take the server's profile and push the local state once more.
            try {
                MembershipStore.accept(appContext, remote, false)
                MembershipStore.push(appContext)
                true
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (ignored: Exception) {
                false
            }
        } catch (ignored: Exception) {
            false
        }
    }
}
