/*
 * Keeps one regional banner image on disk, with its region, version and source URL recorded in
 * shared preferences. select maps coordinates to a region code and selectRegion stores it, while
 * cached reads the stored state back and drops the file when the region it was saved for differs
 * from the current one. refresh runs under a mutex and fetches banner metadata with ETag
 * revalidation. It picks the entry for the code or the GENERAL_MM fallback, downloads and checks
 * the image, stores it under its SHA-256 name and then updates preferences. On failure refresh
 * returns the previous art.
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
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class RegionalBannerStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("regional_banner_v1", Context.MODE_PRIVATE)
    private val root = File(context.filesDir, "regional-banner").apply { mkdirs() }
    private val mutex = Mutex()
    private var index: MyanmarRegionIndex? = null

    fun cached(): RegionalArt =
        RegionalArt(
            prefs.getString("region", "GENERAL_MM")!!,
            File(root, prefs.getString("image", "missing") ?: "").takeIf {
                // The file counts only while image_region matches region. For example, after
                // selectRegion("MANDALAY") with an image saved for YANGON, file is null. For
                // YANGON, a file whose name starts with the digest that refresh rejects is also
                // hidden.
                it.isFile && prefs.getString("image_region", prefs.getString("region", "GENERAL_MM")) == prefs.getString("region", "GENERAL_MM") &&
                    (prefs.getString("region", "GENERAL_MM") != "YANGON" || !it.name.startsWith("c4d9a47c5daf7550783c3029f3df7a45bfc19c4122554951cc0dda076e89195f"))
            },
            prefs.getString("version", "")!!,
            prefs.getString("url", "")!!,
        )

    fun selectRegion(code: String): String {
        // image_region is kept if already set, otherwise seeded with the previous region, so the
        // stored image stays tied to the region it was downloaded for.
        prefs.edit().putString("image_region", prefs.getString("image_region", prefs.getString("region", "GENERAL_MM"))).putString("region", code).apply()
        return code
    }

    suspend fun select(lat: Double, lon: Double): String = withContext(Dispatchers.Default) {
        // The region index is parsed from the asset on the first call and reused afterwards.
        val index = index ?: MyanmarRegionIndex(context.assets.open("myanmar_regions.geojson").bufferedReader().use { it.readText() }).also { index = it }
        val code = index.detect(lat, lon)
        if (code != null) selectRegion(code)
        // When detect finds no region, the stored region is returned and nothing is written.
        code ?: cached().region
    }

    suspend fun refresh(base: String, code: String): RegionalArt = mutex.withLock {
        withContext(Dispatchers.IO) {
            // The cached file is reused only when it was stored for code; otherwise the fallback
            // starts as RegionalArt(code).
            val old = cached().let { if (prefs.getString("image_region", it.region) == code) it.copy(region = code) else RegionalArt(code) }
            if (base.isBlank()) return@withContext old
            // Any Exception thrown inside this block becomes the previous art; cancellation and
            // non-Exception throwables are rethrown instead.
            runCatching {
                val endpoint = URL(CareApi.baseUrl(base) + "/api/content/region-banners")
                val conn = endpoint.openConnection() as HttpURLConnection
                val items = try {
                    conn.connectTimeout = 5_000
                    conn.readTimeout = 5_000
                    // Sending the stored ETag lets the server answer 304, in which case the saved
                    // metadata JSON is parsed rather than downloaded again.
                    prefs.getString("metadata_etag", null)?.let { conn.setRequestProperty("If-None-Match", it) }
                    val metadata = if (conn.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        JSONObject(prefs.getString("metadata", "{}")!!)
                    } else {
                        check(conn.responseCode == HttpURLConnection.HTTP_OK)
                        val raw = conn.inputStream.bufferedReader().use { it.readText() }
                        require(raw.length < 65_536)
                        JSONObject(raw).also {
                            prefs.edit().putString("metadata", raw).putString("metadata_etag", conn.getHeaderField("ETag")).commit()
                        }
                    }
                    metadata.getJSONArray("items")
                } finally { conn.disconnect() }
                // The exact region entry wins, then GENERAL_MM; with neither, the previous art is
                // returned.
                val selected = (0 until items.length()).map(items::getJSONObject)
                    .firstOrNull { it.getString("region_code") == code }
                    ?: (0 until items.length()).map(items::getJSONObject).firstOrNull { it.getString("region_code") == "GENERAL_MM" }
                    ?: return@runCatching old
                val path = selected.optString("banner_url")
                val version = selected.optString("version")
                if (path.isBlank()) return@runCatching RegionalArt(code, null, version).also {
                    prefs.edit().putString("image", "missing").putString("version", version).putString("url", "").commit()
                }
                // Same URL and version with a file present skips the download entirely.
                if (old.url == path && old.version == version && old.file != null) return@runCatching old
                val url = if (path.startsWith("/api/")) URL(endpoint, path) else URL(path)
                // HTTPS is always allowed; plain HTTP only to the endpoint's host when the API
                // itself is HTTP. Redirects are disabled below, so the request stays at the
                // checked URL.
                require(url.protocol == "https" || (url.protocol == "http" && url.host == endpoint.host && endpoint.protocol == "http"))
                val image = url.openConnection() as HttpURLConnection
                val bytes = try {
                    image.instanceFollowRedirects = false
                    image.connectTimeout = 5_000
                    image.readTimeout = 8_000
                    check(image.responseCode == HttpURLConnection.HTTP_OK)
                    var total = 0
                    ByteArrayOutputStream().use { out ->
                        image.inputStream.use { input ->
                            val buffer = ByteArray(8192)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                total += read
                                // The cap is checked after each chunk: exactly 8,388,608 bytes
                                // pass, one byte more fails.
                                require(total <= 8 * 1024 * 1024)
                                out.write(buffer, 0, read)
                            }
                        }
                        out.toByteArray()
                    }
                } finally { image.disconnect() }
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // This first pass reads only dimensions; each side must be 1 to 4096 pixels, then
                // a full decode confirms the bytes form a bitmap.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                require(bounds.outWidth in 1..4096 && bounds.outHeight in 1..4096)
                require(BitmapFactory.decodeByteArray(bytes, 0, bytes.size) != null)
                val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                // One specific image is not accepted for the YANGON region.
                require(!(code == "YANGON" && hash == "c4d9a47c5daf7550783c3029f3df7a45bfc19c4122554951cc0dda076e89195f"))
                // The name comes from the content, so identical bytes map to the same file and an
                // existing one is not rewritten.
                val target = File(root, hash + ".image")
                if (!target.exists()) {
                    val tmp = File(root, "download.tmp")
                    // Writing and syncing a temp file before the rename keeps a partial write from
                    // appearing under the final name.
                    tmp.outputStream().use { it.write(bytes); it.fd.sync() }
                    check(tmp.renameTo(target))
                }
                check(prefs.edit().putString("region", code).putString("image_region", code).putString("image", target.name).putString("version", version).putString("url", path).commit())
                // Other files are deleted only after the commit succeeds, so preferences already
                // point at target when the old image is removed.
                root.listFiles()?.filter { it != target }?.forEach(File::delete)
                RegionalArt(code, target, version, path)
            }.getOrElse { if (it is CancellationException || it !is Exception) throw it; old }
        }
    }
}
