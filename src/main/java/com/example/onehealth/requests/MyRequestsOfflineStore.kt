/*
 * Caches request lists and per-request details as JSON strings in shared preferences, with every
 * key prefixed by the owner from RequestQueue so each owner's data stays separate. Lists are
 * written by saveList, which replaces them, or mergeList, which merges by request identity, and
 * either can also copy each row into the detail cache through putDetail. Every write strips the
 * "_offline" field, while detail adds it as true to what it returns. When no stored detail is
 * readable, detail scans cached lists instead.
 */
package com.example.onehealth.requests

import android.content.Context
import android.content.SharedPreferences
import com.example.onehealth.core.sync.RequestQueue
import org.json.JSONArray
import org.json.JSONObject

class MyRequestsOfflineStore(private val context: Context) {

    private val prefs = context.getSharedPreferences("onehealth_my_requests_offline_v2", Context.MODE_PRIVATE)

    private fun owner(): String = RequestQueue.owner(context)
    /**
     * Keys take the form "owner::name". The owner is read again on every call, so a different
     * owner reads and writes a separate set of keys.
     */
    private fun key(name: String): String = "${owner()}::$name"
    private fun detailKey(kind: String, id: String): String = key("detail::$kind::$id")

    /**
     * A missing key reads as "[]", and a stored string that fails to parse gives an empty array
     * instead of throwing.
     */
    fun list(name: String): JSONArray = runCatching {
        JSONArray(prefs.getString(key("list::$name"), "[]").orEmpty())
    }.getOrElse { JSONArray() }

    /**
     * Gives 0 until a list has been written; every list write also stamps "all".
     */
    fun updatedAt(name: String = "all"): Long = prefs.getLong(key("updatedAt::$name"), 0L)

    fun mergeList(name: String, fresh: JSONArray, detailKind: String? = null): JSONArray {
        val oldRows = list(name)
        val oldById = linkedMapOf<String, JSONObject>()
        for (i in 0 until oldRows.length()) {
            val old = oldRows.optJSONObject(i) ?: continue
            oldById[identity(old, i)] = JSONObject(old.toString())
        }
        val merged = JSONArray()
        val seen = linkedSetOf<String>()
        for (i in 0 until fresh.length()) {
            val incoming = fresh.optJSONObject(i) ?: continue
            val id = identity(incoming, i)
            // Incoming fields override stored ones and nested objects merge recursively. For
            // example, old {id:"7",status:"a",note:"x"} plus fresh {id:"7",status:"b"} gives
            // {id:"7",status:"b",note:"x"}.
            val mergedRow = mergeObject(oldById[id], incoming).apply { remove("_offline") }
            merged.put(mergedRow)
            seen += id
            if (detailKind != null) putDetail(detailKind, mergedRow)
        }
        // Keep previously stored rows that the fresh data no longer contains.
        for ((id, old) in oldById) {
            if (!seen.contains(id)) merged.put(JSONObject(old.toString()))
        }
        // apply commits asynchronously, so the returned array is ready before the write reaches
        // disk.
        prefs.edit()
            .putString(key("list::$name"), merged.toString())
            .putLong(key("updatedAt::$name"), System.currentTimeMillis())
            .putLong(key("updatedAt::all"), System.currentTimeMillis())
            .apply()
        return merged
    }

    /**
     * Replaces the stored list outright, so rows absent from rows are dropped; entries that are
     * not objects are skipped.
     */
    fun saveList(name: String, rows: JSONArray, detailKind: String? = null) {
        val clean = JSONArray()
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val copy = JSONObject(row.toString()).apply { remove("_offline") }
            clean.put(copy)
            if (detailKind != null) putDetail(detailKind, copy)
        }
        prefs.edit()
            .putString(key("list::$name"), clean.toString())
            .putLong(key("updatedAt::$name"), System.currentTimeMillis())
            .putLong(key("updatedAt::all"), System.currentTimeMillis())
            .apply()
    }

    fun putDetail(kind: String, row: JSONObject) {
        val id = requestId(row)
        // A row with no id, requestId, bookingId or clientId gets no detail entry.
        if (id.isBlank()) return
        val old = prefs.getString(detailKey(kind, id), null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        val merged = mergeObject(old, row).apply { remove("_offline") }
        prefs.edit()
            .putString(detailKey(kind, id), merged.toString())
            .putLong(key("detailUpdated::$kind::$id"), System.currentTimeMillis())
            .apply()
    }

    fun detail(kind: String, id: String): JSONObject? {
        if (id.isBlank()) return null
        prefs.getString(detailKey(kind, id), null)?.let { stored ->
            runCatching { JSONObject(stored).put("_offline", true) }.getOrNull()?.let { return it }
        }
        // No readable stored detail: look the request up in the cached lists.
        val candidates = when (kind) {
            "blood" -> listOf("bloodSubmitted", "bloodProgress")
            "emergency" -> listOf("emergencySubmitted", "emergencyProgress")
            "transportation" -> listOf("transportationSubmitted")
            "appointment" -> listOf("hospitalBookings")
            "donor" -> listOf("donorOffers")
            else -> emptyList()
        }
        for (name in candidates) {
            val rows = list(name)
            for (i in 0 until rows.length()) {
                val row = rows.optJSONObject(i) ?: continue
                // Lists are searched in candidate order, so a row in "bloodSubmitted" wins over
                // one in "bloodProgress".
                if (requestId(row) == id) return JSONObject(row.toString()).put("_offline", true)
            }
        }
        return null
    }

    /**
     * Progress and donor lists are not checked here.
     */
    fun hasData(): Boolean = listOf("bloodSubmitted", "emergencySubmitted", "transportationSubmitted", "hospitalBookings").any { list(it).length() > 0 }

    /**
     * Takes the first non-blank of id, requestId, bookingId and clientId, or an empty string if
     * all are blank.
     */
    private fun requestId(row: JSONObject): String =
        row.optString("id").ifBlank {
            row.optString("requestId").ifBlank {
                row.optString("bookingId").ifBlank { row.optString("clientId") }
            }
        }

    /**
     * A row without an id matches an old row only at the same index and with identical text.
     */
    private fun identity(row: JSONObject, index: Int): String = requestId(row).ifBlank { "row:$index:${row.toString().hashCode()}" }

    private fun mergeObject(base: JSONObject?, incoming: JSONObject): JSONObject {
        val out = base?.let { JSONObject(it.toString()) } ?: JSONObject()
        val keys = incoming.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val v = incoming.opt(k)
            val old = out.opt(k)
            // Arrays and plain values replace the old value outright; only object-into-object
            // merges recurse.
            if (v is JSONObject && old is JSONObject) out.put(k, mergeObject(old, v)) else out.put(k, v)
        }
        return out
    }
}
