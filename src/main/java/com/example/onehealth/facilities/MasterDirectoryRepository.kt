/*
 * Keeps a SharedPreferences copy of the directory fetched from the configured server, together
 * with the time it was synced. refreshCacheIfStale skips the fetch within five minutes of the last
 * sync and turns any failure into false. refresh always fetches, lets failures propagate, and then
 * builds a CareDirectory from the context.
 */
package com.example.onehealth.facilities

import android.content.Context
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.network.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MasterDirectoryRepository(private val context: Context) {
    /**
     * Returns false when the cache is fresh and on any failure, since network or check
     * errors are swallowed.
     */
    suspend fun refreshCacheIfStale(): Boolean = runCatching {
        syncCache(force = false)
    }.getOrDefault(false)

    suspend fun refresh(): CareDirectory = withContext(Dispatchers.IO) {
        syncCache(force = true)
        CareDirectory(context)
    }

    private suspend fun syncCache(force: Boolean): Boolean = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A cache that has never synced reads LAST_SYNC as 0, so it always counts as stale.
        if (!force && now - prefs.getLong(LAST_SYNC, 0L) < MIN_SYNC_INTERVAL_MS) return@withContext false

        val baseUrl = ServerConfig.url(context)
        val response = CareApi.request(baseUrl, "/api/directory")
        val hasDirectory = response.optJSONArray("townships") != null && response.optJSONArray("hospitals") != null
        // A response missing either array throws here, before anything is written.
        check(hasDirectory) { "Invalid master directory response" }

        // commit writes synchronously and returns whether it succeeded, which the check below
        // relies on.
        val saved = prefs.edit()
            .putString("source", baseUrl)
            .putString("data", response.toString())
            .putLong(LAST_SYNC, now)
            .commit()
        check(saved) { "Could not cache the master directory" }
        true
    }

    companion object {
        private const val CACHE_NAME = "onehealth_directory"
        private const val LAST_SYNC = "last_sync"
        private const val MIN_SYNC_INTERVAL_MS = 5 * 60 * 1000L
    }
}
