/*
 * Holds the notification feed. feed() fetches it with the member token and an optional team
 * header, then writes the items array to a private SharedPreferences cache. cached() reads that
 * cache back, leaving out old entries.
 */
package com.example.onehealth.notifications

import android.content.Context
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.network.ServerConfig
import com.example.onehealth.core.security.SecureBackendPreferences
import org.json.JSONArray

internal class NotificationRepository(private val context: Context) {
    private val secure = SecureBackendPreferences.get(context)
    private val cache = context.getSharedPreferences("onehealth_notification_cache", Context.MODE_PRIVATE)

    /**
     * Any parse failure yields an empty array instead of throwing.
     */
    fun cached(): JSONArray = runCatching {
        val source = JSONArray(cache.getString("feed", "[]") ?: "[]")
        // Only entries from the last five days are kept.
        val cutoff = System.currentTimeMillis() - 5 * 24 * 60 * 60 * 1000L
        JSONArray().also { filtered ->
            for (index in 0 until source.length()) {
                // Entries without "created" default to now and are kept; entries that are not
                // objects are dropped.
                source.optJSONObject(index)?.takeIf { it.optLong("created", System.currentTimeMillis()) >= cutoff }?.let(filtered::put)
            }
        }
    }.getOrDefault(JSONArray())

    suspend fun feed(): JSONArray {
        val memberToken = secure.getString("token", "").orEmpty()
        val teamToken = secure.getString("teamToken", "").orEmpty()
        val response = CareApi.request(
            ServerConfig.url(context),
            "/api/notifications/feed",
            null,
            memberToken,
            if (teamToken.isBlank()) emptyMap() else mapOf("X-Team-Token" to teamToken),
        )
        // A response without "items" caches "[]", overwriting the previous feed; if the request
        // throws, the exception reaches the caller and the cache is left untouched.
        return (response.optJSONArray("items") ?: JSONArray()).also { items ->
            cache.edit().putString("feed", items.toString()).apply()
        }
    }
}
