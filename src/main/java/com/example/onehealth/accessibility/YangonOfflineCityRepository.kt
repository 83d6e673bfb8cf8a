/*
 * Loads an offline city dataset from a gzip-compressed JSON asset and answers nearest-feature and
 * bus-route queries against it. load parses the asset once and keeps the result in a companion
 * field that every instance shares. ensureIndex then builds, per instance, grid maps from
 * 0.01-degree cells to list positions of roads, intersections, stops and landmarks, plus id
 * lookups for stops and routes. Each query builds the index on first use, gathers candidates from
 * the cells around the position, measures exact distances and keeps the closest within a limit.
 */
package com.example.onehealth.accessibility

import android.content.Context
import java.util.zip.GZIPInputStream
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class YangonOfflineCityRepository(private val context: Context) {
    companion object {
        private const val ASSET = "offline/yangon_accessibility.bin"
        /**
         * Cell size in degrees of both latitude and longitude; with the 110_540 m per degree
         * factor used below, one cell is about 1105 m tall.
         */
        private const val GRID = 0.01
        /**
         * Held in the companion, so the asset is parsed at most once per process no matter how
         * many repositories exist; volatile so the unlocked read in load sees a fully built
         * package.
         */
        @Volatile private var cached: OfflineCityPackage? = null
    }

    /**
     * Grid maps hold positions into the package's lists rather than the items themselves, so every
     * lookup goes through getOrNull on the matching list.
     */
    private data class Index(
        val packageData: OfflineCityPackage,
        val roadGrid: Map<Long, IntArray>,
        val intersectionGrid: Map<Long, IntArray>,
        val stopGrid: Map<Long, IntArray>,
        val landmarkGrid: Map<Long, IntArray>,
        val stopById: Map<String, OfflineBusStop>,
        val routeById: Map<String, OfflineYbsRoute>
    )

    /**
     * Unlike the package, the index is per instance, so each new repository rebuilds its grids
     * from the shared package.
     */
    @Volatile private var index: Index? = null

    fun load(): OfflineCityPackage {
        // Fast path without locking; the second check inside the lock stops two threads from both
        // parsing. If parsePackage throws, cached stays null, the exception reaches the caller and
        // the next call tries again.
        cached?.let { return it }
        synchronized(YangonOfflineCityRepository::class.java) {
            cached?.let { return it }
            val parsed = parsePackage()
            cached = parsed
            return parsed
        }
    }

    fun ensureIndex(): OfflineCityPackage {
        val pkg = load()
        // Double-checked on this instance's monitor; load runs first, so the index is always built
        // from the shared cached package.
        if (index == null) synchronized(this) { if (index == null) index = buildIndex(pkg) }
        return pkg
    }

    fun nearestRoad(lat: Double, lon: Double, maxMeters: Double = 80.0): OfflineNearby<OfflineRoad>? {
        // The elvis after run only returns null if index is still unset after ensureIndex, which
        // the shown code reaches only if another path clears it.
        val idx = index ?: run { ensureIndex(); index } ?: return null
        // Search the neighbouring cells first, widen the ring only if nothing was found.
        return candidateIndices(idx.roadGrid, lat, lon, 1)
            .mapNotNull { r -> idx.packageData.roads.getOrNull(r)?.let { OfflineNearby(it, distanceToRoadMeters(lat, lon, it)) } }
            .filter { it.distanceMeters <= maxMeters }
            .minByOrNull { it.distanceMeters }
            ?: candidateIndices(idx.roadGrid, lat, lon, 2)
                .mapNotNull { r -> idx.packageData.roads.getOrNull(r)?.let { OfflineNearby(it, distanceToRoadMeters(lat, lon, it)) } }
                .filter { it.distanceMeters <= maxMeters }
                .minByOrNull { it.distanceMeters }
    }

    /**
     * Scans only the 3 by 3 block of cells around the position, about 3.3 km across, which covers
     * the 85 m default with room to spare.
     */
    fun nearestIntersection(lat: Double, lon: Double, maxMeters: Double = 85.0): OfflineNearby<OfflineIntersection>? {
        val idx = index ?: run { ensureIndex(); index } ?: return null
        return nearestPoint(idx.packageData.intersections, candidateIndices(idx.intersectionGrid, lat, lon, 1), lat, lon, maxMeters, { it.lat }, { it.lon })
    }

    fun nearestBusStop(lat: Double, lon: Double, maxMeters: Double = 140.0): OfflineNearby<OfflineBusStop>? {
        val idx = index ?: run { ensureIndex(); index } ?: return null
        return nearestPoint(idx.packageData.busStops, candidateIndices(idx.stopGrid, lat, lon, 1), lat, lon, maxMeters, { it.lat }, { it.lon })
    }

    fun nearestLandmark(lat: Double, lon: Double, maxMeters: Double = 140.0): OfflineNearby<OfflineLandmark>? {
        val idx = index ?: run { ensureIndex(); index } ?: return null
        return nearestPoint(idx.packageData.landmarks, candidateIndices(idx.landmarkGrid, lat, lon, 1), lat, lon, maxMeters, { it.lat }, { it.lon })
    }

    fun nearestHospital(lat: Double, lon: Double, maxMeters: Double = 5_000.0): OfflineNearby<OfflineLandmark>? {
        val idx = index ?: run { ensureIndex(); index } ?: return null
        // Number of grid cells to scan around the position, derived from the search distance.
        val radius = ceil(maxMeters / 900.0).toInt().coerceIn(1, 8)
        return candidateIndices(idx.landmarkGrid, lat, lon, radius)
            .mapNotNull { idx.packageData.landmarks.getOrNull(it) }
            .filter { it.category in setOf("hospital", "clinic") }
            .map { OfflineNearby(it, haversineMeters(lat, lon, it.lat, it.lon)) }
            .filter { it.distanceMeters <= maxMeters }
            .minByOrNull { it.distanceMeters }
    }

    /**
     * The query is trimmed and lowercased with the root locale; a blank query returns the whole
     * route list, otherwise any route whose id or name contains it as a substring is kept.
     */
    fun ybsRoutes(query: String = ""): List<OfflineYbsRoute> {
        val pkg = ensureIndex()
        val q = query.trim().lowercase()
        if (q.isBlank()) return pkg.ybsRoutes
        return pkg.ybsRoutes.filter { it.id.lowercase().contains(q) || it.name.lowercase().contains(q) }
    }

    fun ybsProgress(routeId: String, lat: Double, lon: Double): OfflineYbsProgress? {
        val idx = index ?: run { ensureIndex(); index } ?: return null
        // An unknown route id yields null rather than an empty result.
        val route = idx.routeById[routeId] ?: return null
        val routeDistance = distanceToPolylineMeters(lat, lon, route.points)
        // Stop ids missing from stopById are dropped silently, so positions in stops can differ
        // from positions in route.stopIds.
        val stops = route.stopIds.mapNotNull { idx.stopById[it] }
        val stopDistances = stops.map { OfflineNearby(it, haversineMeters(lat, lon, it.lat, it.lon)) }
        val nearest = stopDistances.minByOrNull { it.distanceMeters }
        // indexOfFirst picks the first matching id, so a route listing the same stop twice always
        // resolves to its earlier position.
        val nearestIndex = nearest?.let { n -> stops.indexOfFirst { it.id == n.item.id } } ?: -1
        // Once close enough to the nearest stop, the following stop becomes the next one.
        val nextIndex = when {
            nearestIndex < 0 -> -1
            // nearestIndex is non-negative only when nearest was found, so nearest is non-null
            // here; the last stop stays the next stop because the index is capped at lastIndex.
            nearest!!.distanceMeters <= 55.0 -> (nearestIndex + 1).coerceAtMost(stops.lastIndex)
            else -> nearestIndex
        }
        val next = stops.getOrNull(nextIndex)
        // Remaining stops after the next one: with 5 stops and the nearest at position 2 within 55
        // m, next is 3 and 5 - 3 - 1 = 1 remains; at 100 m next stays 2 and 2 remain. The last
        // argument is true when the position is more than 120 m from the route line.
        return OfflineYbsProgress(route, routeDistance, nearest, next, if (nextIndex >= 0) (stops.size - nextIndex - 1).coerceAtLeast(0) else 0, routeDistance > 120.0)
    }

    private fun parsePackage(): OfflineCityPackage {
        // The asset is read whole into one string before parsing, so memory use scales with the
        // unpacked JSON size.
        val json = context.assets.open(ASSET).use { input ->
            GZIPInputStream(input).bufferedReader().use { it.readText() }
        }
        val root = JSONObject(json)
        // Each missing top-level array is treated as empty, so a sparse file yields empty lists
        // instead of an exception.
        val roadsJson = root.optJSONArray("roads") ?: JSONArray()
        val roads = ArrayList<OfflineRoad>()
        for (i in 0 until roadsJson.length()) {
            val row = roadsJson.optJSONObject(i) ?: continue
            val pointsJson = row.optJSONArray("points") ?: continue
            val points = ArrayList<OfflineLatLon>(pointsJson.length())
            for (j in 0 until pointsJson.length()) {
                val point = pointsJson.optJSONArray(j) ?: continue
                if (point.length() >= 2) {
                    val lat = point.optDouble(0)
                    val lon = point.optDouble(1)
                    // optDouble gives NaN for a missing or non-numeric entry, and the isFinite
                    // check drops such points.
                    if (lat.isFinite() && lon.isFinite()) points.add(OfflineLatLon(lat, lon))
                }
            }
            // Roads with fewer than two valid points are dropped, so every indexed road has at
            // least one segment; the list position, not the id, is what the grid stores.
            if (points.size >= 2) roads.add(OfflineRoad(row.optLong("id"), row.optString("name"), row.optString("nameMm"), row.optString("nameEn"), row.optString("type"), points))
        }
        val intersections = buildList {
            val array = root.optJSONArray("intersections") ?: JSONArray()
            for (i in 0 until array.length()) {
                val row = array.optJSONObject(i) ?: continue
                val lat = row.optDouble("lat")
                val lon = row.optDouble("lon")
                if (lat.isFinite() && lon.isFinite()) add(OfflineIntersection(row.optString("id"), lat, lon, row.optString("label"), row.optJSONArray("roads")?.let { arr -> List(arr.length()) { arr.optString(it) } } ?: emptyList()))
            }
        }
        val stops = ArrayList<OfflineBusStop>()
        fun appendStops(array: JSONArray, osm: Boolean) {
            for (i in 0 until array.length()) {
                val row = array.optJSONObject(i) ?: continue
                val lat = row.optDouble("lat"); val lon = row.optDouble("lon")
                if (!lat.isFinite() || !lon.isFinite()) continue
                // For OSM stops a blank nameEn falls back to label, and a blank source defaults by
                // origin; every string field uses optString, which gives an empty string when the
                // key is absent.
                stops.add(OfflineBusStop(row.optString("id"), lat, lon, row.optString("nameMm"), row.optString("nameEn").ifBlank { if (osm) row.optString("label") else "" }, row.optString("roadMm"), row.optString("roadEn"), row.optString("townshipMm"), row.optString("townshipEn"), row.optJSONArray("services")?.let { arr -> List(arr.length()) { arr.optString(it) } } ?: emptyList(), row.optString("source").ifBlank { if (osm) "OpenStreetMap" else "YBS-Data" }))
            }
        }
        // Timetable stops are appended before OSM stops; because associateBy keeps the last entry
        // per key, an OSM stop sharing an id replaces the earlier stop in stopById.
        appendStops(root.optJSONArray("ybsStops") ?: JSONArray(), false)
        appendStops(root.optJSONArray("osmStops") ?: JSONArray(), true)
        val ybsRoutes = buildList {
            val array = root.optJSONArray("ybsRoutes") ?: JSONArray()
            for (i in 0 until array.length()) {
                val row = array.optJSONObject(i) ?: continue
                val stopIds = row.optJSONArray("stops")?.let { arr ->
                    ArrayList<String>().apply {
                        for (j in 0 until arr.length()) {
                            val stopId = arr.optString(j)
                            if (stopId.isNotBlank()) add(stopId)
                        }
                    }
                } ?: emptyList()
                val pointsJson = row.optJSONArray("points") ?: JSONArray()
                val points = ArrayList<OfflineLatLon>()
                for (j in 0 until pointsJson.length()) {
                    val p = pointsJson.optJSONArray(j) ?: continue
                    if (p.length() >= 2) {
                        val lat = p.optDouble(0); val lon = p.optDouble(1)
                        if (lat.isFinite() && lon.isFinite()) points.add(OfflineLatLon(lat, lon))
                    }
                }
                val id = row.optString("id")
                // Routes with a blank id are skipped; a blank name becomes "YBS " plus the id.
                if (id.isNotBlank()) add(OfflineYbsRoute(id, row.optString("name").ifBlank { "YBS $id" }, row.optString("color"), stopIds, points))
            }
        }
        val landmarks = buildList {
            val array = root.optJSONArray("landmarks") ?: JSONArray()
            for (i in 0 until array.length()) {
                val row = array.optJSONObject(i) ?: continue
                val lat = row.optDouble("lat"); val lon = row.optDouble("lon")
                if (lat.isFinite() && lon.isFinite()) add(OfflineLandmark(row.optString("id"), lat, lon, row.optString("name"), row.optString("nameMm"), row.optString("nameEn"), row.optString("category")))
            }
        }
        val statsJson = root.optJSONObject("stats") ?: JSONObject()
        val attribution = buildList {
            val array = root.optJSONArray("attribution") ?: JSONArray()
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val notice = item.optString("notice")
                val license = item.optString("license")
                // Entries without a notice are skipped, and a blank license is left out instead of
                // leaving a dangling separator.
                if (notice.isNotBlank()) add(listOf(notice, license).filter { it.isNotBlank() }.joinToString(" · "))
            }
        }
        return OfflineCityPackage(root.optString("packageId"), root.optString("generatedAt"), root.optString("osmTimestamp"), roads, intersections, stops, ybsRoutes, landmarks,
            OfflineCityStats(statsJson.optInt("roads"), statsJson.optInt("intersections"), statsJson.optInt("ybsStops"), statsJson.optInt("osmStops"), statsJson.optInt("ybsRoutes"), statsJson.optInt("landmarks")), attribution)
    }

    private fun buildIndex(data: OfflineCityPackage): Index {
        val roadGrid = LinkedHashMap<Long, MutableSet<Int>>()
        data.roads.forEachIndexed { i, road ->
            var minLat = Double.POSITIVE_INFINITY; var maxLat = Double.NEGATIVE_INFINITY
            var minLon = Double.POSITIVE_INFINITY; var maxLon = Double.NEGATIVE_INFINITY
            for (p in road.points) {
                minLat = min(minLat, p.lat); maxLat = maxOf(maxLat, p.lat)
                minLon = min(minLon, p.lon); maxLon = maxOf(maxLon, p.lon)
            }
            // Only a road with no points leaves minLat infinite; parsing already guarantees two
            // points, so this is a guard.
            if (!minLat.isFinite()) return@forEachIndexed
            val y0 = floor(minLat / GRID).toInt(); val y1 = floor(maxLat / GRID).toInt()
            val x0 = floor(minLon / GRID).toInt(); val x1 = floor(maxLon / GRID).toInt()
            // Small bounding boxes are indexed cell by cell; large ones only at the cells of their points.
            val span = (y1 - y0 + 1) * (x1 - x0 + 1)
            // Example: a box spanning 3 rows by 4 columns covers 12 cells and every cell gets the
            // road; a 10 by 10 box of 100 cells registers the road only in cells holding one of
            // its points.
            if (span <= 64) {
                // A set per cell keeps a road from being listed twice in one cell.
                for (y in y0..y1) for (x in x0..x1) roadGrid.getOrPut(cellKey(y, x)) { mutableSetOf() }.add(i)
            } else {
                for (p in road.points) {
                    val y = floor(p.lat / GRID).toInt(); val x = floor(p.lon / GRID).toInt()
                    roadGrid.getOrPut(cellKey(y, x)) { mutableSetOf() }.add(i)
                }
            }
        }
        // Each point-like item falls into exactly one cell, so plain lists suffice; positions are
        // added in list order.
        fun <T> grid(items: List<T>, lat: (T) -> Double, lon: (T) -> Double): Map<Long, IntArray> {
            val tmp = LinkedHashMap<Long, MutableList<Int>>()
            items.forEachIndexed { i, item ->
                val y = floor(lat(item) / GRID).toInt(); val x = floor(lon(item) / GRID).toInt()
                tmp.getOrPut(cellKey(y, x)) { mutableListOf() }.add(i)
            }
            return tmp.mapValues { it.value.toIntArray() }
        }
        return Index(data, roadGrid.mapValues { it.value.toIntArray() }, grid(data.intersections, { it.lat }, { it.lon }), grid(data.busStops, { it.lat }, { it.lon }), grid(data.landmarks, { it.lat }, { it.lon }), data.busStops.associateBy { it.id }, data.ybsRoutes.associateBy { it.id })
    }

    private fun candidateIndices(grid: Map<Long, IntArray>, lat: Double, lon: Double, radius: Int): List<Int> {
        val y = floor(lat / GRID).toInt(); val x = floor(lon / GRID).toInt()
        val out = LinkedHashSet<Int>()
        // Cells missing from the grid are skipped; the LinkedHashSet removes duplicates when one
        // road sits in several scanned cells, keeping first-seen order.
        for (yy in (y - radius)..(y + radius)) for (xx in (x - radius)..(x + radius)) grid[cellKey(yy, xx)]?.forEach(out::add)
        return out.toList()
    }

    // Packs the cell row into the high 32 bits and the column into the low 32 bits.
    private fun cellKey(y: Int, x: Int): Long = (y.toLong() shl 32) xor (x.toLong() and 0xffff_ffffL)

    /**
     * Candidates beyond maxMeters are discarded before picking the minimum, so null means nothing
     * in the scanned cells lies within range.
     */
    private fun <T : Any> nearestPoint(items: List<T>, candidates: List<Int>, lat: Double, lon: Double, maxMeters: Double, itemLat: (T) -> Double, itemLon: (T) -> Double): OfflineNearby<T>? =
        candidates.mapNotNull { i -> items.getOrNull(i)?.let { OfflineNearby(it, haversineMeters(lat, lon, itemLat(it), itemLon(it))) } }
            .filter { it.distanceMeters <= maxMeters }.minByOrNull { it.distanceMeters }

    private fun distanceToRoadMeters(lat: Double, lon: Double, road: OfflineRoad): Double = distanceToPolylineMeters(lat, lon, road.points)

    private fun distanceToPolylineMeters(lat: Double, lon: Double, points: List<OfflineLatLon>): Double {
        if (points.isEmpty()) return Double.POSITIVE_INFINITY
        if (points.size == 1) return haversineMeters(lat, lon, points[0].lat, points[0].lon)
        var best = Double.POSITIVE_INFINITY
        // The floor of 0.1 keeps the east-west scale from dropping toward zero at very high
        // latitudes.
        val cosLat = cos(Math.toRadians(lat)).coerceAtLeast(0.1)
        // Local planar projection in meters, centred on the query position.
        fun xy(p: OfflineLatLon): Pair<Double, Double> {
            val x = (p.lon - lon) * 111_320.0 * cosLat
            val y = (p.lat - lat) * 110_540.0
            return x to y
        }
        for (i in 0 until points.lastIndex) {
            val a = xy(points[i]); val b = xy(points[i + 1])
            val dx = b.first - a.first; val dy = b.second - a.second
            val denom = dx * dx + dy * dy
            // t is the projection of the origin onto the segment, clamped to its ends; segments
            // shorter than 1 cm count as their start point. Example: a = (5, 0), b = (15, 0) gives
            // t = -50 / 100 = -0.5, clamped to 0, so the distance is 5 m.
            val t = if (denom <= 1e-4) 0.0 else ((-a.first * dx + -a.second * dy) / denom).coerceIn(0.0, 1.0)
            val px = a.first + t * dx; val py = a.second + t * dy
            best = min(best, sqrt(px * px + py * py))
        }
        return best
    }

    private fun haversineMeters(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
        val r = 6_371_000.0
        val p1 = Math.toRadians(aLat); val p2 = Math.toRadians(bLat)
        val dPhi = Math.toRadians(bLat - aLat); val dLambda = Math.toRadians(bLon - aLon)
        // h is the squared sine of half the central angle between the two points; the result uses
        // a spherical Earth of radius 6371 km.
        val h = Math.pow(sin(dPhi / 2.0), 2.0) + cos(p1) * cos(p2) * Math.pow(sin(dLambda / 2.0), 2.0)
        return 2.0 * r * asin(sqrt(h))
    }
}
