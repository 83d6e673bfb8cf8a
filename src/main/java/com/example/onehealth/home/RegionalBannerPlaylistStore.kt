/*
 * Keeps a per-region playlist of home banners, fetched from a content endpoint and cached as JSON
 * in shared preferences plus image files in app storage. refresh takes a mutex, moves to the IO
 * dispatcher, reads the item list, stores the region's greeting flag, downloads and checks each
 * image into a file named by a hash, then commits the accepted items as the new snapshot. cached,
 * hasSnapshot, last and showGreeting only read preferences, and entries turns stored JSON back
 * into banners. Any failure in refresh other than cancellation returns the last committed
 * snapshot.
 */
package com.example.onehealth.home

import android.content.Context
import android.graphics.BitmapFactory
import com.example.onehealth.core.network.CareApi
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class RegionalBannerPlaylistStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("regional_banner_playlist_v2", Context.MODE_PRIVATE)
    private val root = File(context.filesDir, "regional-banner-playlist").apply { mkdirs() }
    /**
     * Serializes refresh calls so two refreshes never write the same temporary file or snapshot
     * together; the readers do not take it.
     */
    private val mutex = Mutex()

    fun showGreeting(region: String) = prefs.getBoolean("greeting_$region", true)
    fun last(region: String) = prefs.getString("last_$region", null)
    fun hasSnapshot(region: String) = prefs.contains("playlist_$region")

    fun displayed(region: String, id: String) {
        prefs.edit().putString("last_$region", id).apply()
    }

    /**
     * Keeps only items of the region whose cache file still exists, so a deleted image drops its
     * banner. A missing cache_file becomes "missing", which matches a file only if one by that
     * name exists. A duration outside the allowed set falls back to 10, so 7 becomes 10. A missing
     * is_visible counts as visible. Results are sorted by sort_order and cut to six.
     */
    private fun entries(array: JSONArray, region: String): List<ScheduledRegionalBanner> =
        buildList {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                if (item.optString("region") != region) continue
                val file = File(root, item.optString("cache_file", "missing"))
                if (!file.isFile) continue
                add(ScheduledRegionalBanner(
                    id = item.getString("id"),
                    art = RegionalArt(region, file, item.optString("updated_at"), item.getString("image_url")),
                    visible = item.optInt("is_visible", 1) == 1,
                    start = if (item.isNull("start_datetime")) null else item.optLong("start_datetime"),
                    end = if (item.isNull("end_datetime")) null else item.optLong("end_datetime"),
                    duration = item.optInt("display_duration_seconds", 10).takeIf { it in listOf(0,5,10,15,20,30) } ?: 10,
                    order = item.optInt("sort_order", 1),
                    title = item.optString("title"),
                    description = item.optString("description")
                ))
            }
        }.sortedBy { it.order }.take(6)

    /**
     * With no snapshot, "[]" parses to an empty list; malformed JSON or an item lacking id or
     * image_url yields an empty list instead of throwing.
     */
    fun cached(region: String) = runCatching {
        entries(JSONArray(prefs.getString("playlist_$region", "[]")), region)
    }.getOrDefault(emptyList())

    suspend fun refresh(base: String, region: String): List<ScheduledRegionalBanner> = mutex.withLock {
        withContext(Dispatchers.IO) {
            // A blank base skips the network and serves the stored snapshot.
            if (base.isBlank()) return@withContext cached(region)
            try {
                val endpoint = URL("${CareApi.baseUrl(base)}/api/content/regional-home-banners")
                val connection = endpoint.openConnection() as HttpURLConnection
                val text = try {
                    connection.setRequestProperty("Cache-Control", "no-cache")
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    // Any non-200 status throws here and ends in the fallback to cached.
                    check(connection.responseCode == 200)
                    connection.inputStream.bufferedReader().use { it.readText() }
                } finally { connection.disconnect() }
                // The length is checked only after the whole body has been read; an oversized body
                // keeps the old snapshot.
                require(text.length < 256 * 1024)
                val document = JSONObject(text)
                val items = document.getJSONArray("items")
                val approvedItems = JSONArray()
                document.optJSONArray("region_settings")?.let { settings ->
                    for (i in 0 until settings.length()) {
                        val item = settings.getJSONObject(i)
                        if (item.optString("region") == region)
                            prefs.edit().putBoolean("greeting_$region", item.optInt("show_greeting", 1) == 1).commit()
                    }
                }
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    // An item without region throws and aborts the whole refresh, not just this
                    // item.
                    if (item.getString("region") != region) continue
                    val removed = item.getString("image_url")
                    // Paths under /api/ resolve against the endpoint, so "/api/img/a.png" gets the
                    // API's scheme and host; other values must be absolute URLs.
                    val source = if (removed.startsWith("/api/")) URL(endpoint, removed) else URL(removed)
                    // Plain HTTP images are only accepted from the API host when the API itself uses HTTP
                    require(source.protocol == "https" || source.protocol == "http" && source.host == endpoint.host && endpoint.protocol == "http")
                    // Hashing URL plus updated_at means a changed updated_at gives a new file name
                    // and a fresh download, while an unchanged pair reuses the existing file.
                    val name = MessageDigest.getInstance("SHA-256")
                        .digest((source.toString() + item.optString("updated_at")).toByteArray())
                        .joinToString("") { "%02x".format(it) }
                    val file = File(root, "$name.image")
                    if (!file.isFile) {
                        try {
                            val image = source.openConnection() as HttpURLConnection
                            val bytes = try {
                                // With redirects off, a 3xx response fails the status check below
                                // and the item is skipped.
                                image.instanceFollowRedirects = false
                                image.connectTimeout = 5000
                                image.readTimeout = 8000
                                check(image.responseCode == 200)
                                image.inputStream.use { input ->
                                    ByteArrayOutputStream().also { output ->
                                        val buffer = ByteArray(8192)
                                        while (true) {
                                            val read = input.read(buffer)
                                            if (read < 0) break
                                            // Stops reading once the body would pass 8 MiB.
                                            require(output.size() + read <= 8 * 1024 * 1024)
                                            output.write(buffer, 0, read)
                                        }
                                    }.toByteArray()
                                }
                            } finally { image.disconnect() }
                            // The bounds-only decode reads width and height without allocating
                            // pixels; each side must be within 1..4096 before the full decode
                            // proves the bytes are a usable image.
                            BitmapFactory.Options().apply { inJustDecodeBounds = true }
                                .also { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }
                                .run { require(outWidth in 1..4096 && outHeight in 1..4096) }
                            require(BitmapFactory.decodeByteArray(bytes, 0, bytes.size) != null)
                            val temporary = File(root, "$name.tmp")
                            // Writing and syncing a temporary file, then renaming it, means the
                            // final name only ever holds a complete image.
                            temporary.outputStream().use { it.write(bytes); it.fd.sync() }
                            check(temporary.renameTo(file))
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // A failed image skips only this item, which is then left out of the
                            // new snapshot.
                            continue
                        }
                    }
                    // Records the file name so entries can locate the image later.
                    item.put("cache_file", file.name)
                    approvedItems.put(item)
                }
                // Replaces the snapshot with only the accepted items; a failed commit falls back
                // to the previous snapshot.
                check(prefs.edit().putString("playlist_$region", approvedItems.toString()).commit())
                entries(approvedItems, region)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                cached(region)
            }
        }
    }
}
