/*
 * Stores one offline route package as routes.json in app-private storage and turns it into
 * OfflineRoute lists. import reads a user-picked document, checks its size and that it has a
 * routes array, writes it to a temp file and renames that over routes.json. routes() re-reads the
 * file on every call, so the file on disk is the only state the two share, and import reports the
 * count routes() can parse.
 */
package com.example.onehealth.accessibility

import android.content.Context
import android.net.Uri
import java.io.File
import org.json.JSONObject

class OfflineRouteRepository(private val context: Context) {
    /**
     * The directory is created when the repository is built so that import can write the temp file
     * without checking for it.
     */
    private val root = File(context.filesDir, "offline-accessibility").apply { mkdirs() }
    private val routeFile = File(root, "routes.json")

    /**
     * Any read or parse failure gives an empty list instead of an exception, and malformed routes
     * or points are skipped one at a time instead of failing the whole package.
     */
    fun routes(): List<OfflineRoute> = runCatching {
        if (!routeFile.isFile) return emptyList()
        val routes = JSONObject(routeFile.readText()).optJSONArray("routes") ?: return emptyList()
        buildList {
            for (i in 0 until routes.length()) {
                val routeJson = routes.optJSONObject(i) ?: continue
                val points = routeJson.optJSONArray("points") ?: continue
                val routePoints = buildList {
                    for (p in 0 until points.length()) {
                        val pointJson = points.optJSONObject(p) ?: continue
                        val lat = pointJson.optDouble("lat", Double.NaN)
                        val lon = pointJson.optDouble("lon", Double.NaN)
                        // A missing lat or lon defaults to NaN and is dropped here, as are
                        // infinite values.
                        if (!lat.isFinite() || !lon.isFinite()) continue
                        add(
                            OfflineRoutePoint(
                                latitude = lat,
                                longitude = lon,
                                label = pointJson.optString("label").ifBlank { "လမ်းညွှန်မှတ်" },
                                kind = pointJson.optString("kind", "road"),
                                instruction = pointJson.optString("instruction"),
                            ),
                        )
                    }
                }
                // A route needs at least two valid points. For example, three points where one
                // lacks lon leave two, so the route is kept. A skipped route still uses up its
                // index i for fallback ids and names.
                if (routePoints.size >= 2) {
                    add(
                        OfflineRoute(
                            id = routeJson.optString("id").ifBlank { "route-$i" },
                            name = routeJson.optString("name").ifBlank { "Offline Route ${i + 1}" },
                            destination = routeJson.optString("destination"),
                            points = routePoints,
                        ),
                    )
                }
            }
        }
    }.getOrDefault(emptyList())

    /**
     * Returns how many routes routes() can parse after saving, which can be fewer than the entries
     * in the file.
     */
    fun import(uri: Uri): Result<Int> = runCatching {
        val text = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
            ?: error("Cannot read selected file")
        // Reject packages larger than 8 MiB of characters
        require(text.length <= 8_388_608) { "Route file is too large" }
        val json = JSONObject(text)
        // Only the top-level array is checked here; routes() checks each route and point later.
        require(json.optJSONArray("routes") != null) { "Invalid offline route package" }
        val tmp = File(root, "routes.tmp")
        // Writing the re-serialised JSON, not the raw text, stores a normalised copy.
        tmp.writeText(json.toString())
        if (routeFile.exists()) routeFile.delete()
        check(tmp.renameTo(routeFile)) { "Could not save route package" }
        routes().size
    }
}
