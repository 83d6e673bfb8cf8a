package com.example.onehealth.core.sync

import android.content.Context
import org.json.JSONObject

/** The last answer the server gave for each GET path, kept on this device for when it cannot be reached. */
class OfflineCache(context: Context) {
    private val prefs = (context.applicationContext ?: context).getSharedPreferences("onehealth_offline_cache", Context.MODE_PRIVATE)

    fun get(path: String): JSONObject? = prefs.getString(path, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun put(path: String, value: JSONObject) {
        prefs.edit().putString(path, value.toString()).apply()
    }
}
