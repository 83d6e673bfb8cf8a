package com.example.onehealth.home

import org.json.JSONArray
import org.json.JSONObject

/**
 * Finds the state or region of a point in a GeoJSON FeatureCollection (assets/myanmar_regions.geojson):
 * each feature carries its region code in properties.region and a Polygon or MultiPolygon geometry
 * in [longitude, latitude] order. The first feature holding the point wins; a point in none gives null.
 */
class MyanmarRegionIndex(geojson: String) {
    // Each region code with its polygons; a polygon is its rings (the outer ring, then any holes),
    // a ring its [longitude, latitude] points.
    private val regions: List<Pair<String, List<List<List<DoubleArray>>>>> =
        JSONObject(geojson).getJSONArray("features").let { features ->
            List(features.length()) { index ->
                val feature = features.getJSONObject(index)
                val geometry = feature.getJSONObject("geometry")
                val coordinates = geometry.getJSONArray("coordinates")
                val polygons = if (geometry.getString("type") == "MultiPolygon") {
                    List(coordinates.length()) { polygon(coordinates.getJSONArray(it)) }
                } else {
                    listOf(polygon(coordinates))
                }
                feature.getJSONObject("properties").getString("region") to polygons
            }
        }

    fun detect(lat: Double, lon: Double): String? =
        regions.firstOrNull { (_, polygons) ->
            polygons.any { rings -> inside(rings.first(), lon, lat) && rings.drop(1).none { inside(it, lon, lat) } }
        }?.first

    private fun polygon(rings: JSONArray): List<List<DoubleArray>> =
        List(rings.length()) { r ->
            val ring = rings.getJSONArray(r)
            List(ring.length()) { p -> ring.getJSONArray(p).let { doubleArrayOf(it.getDouble(0), it.getDouble(1)) } }
        }

    // Ray casting: a point is inside when a ray from it towards +x crosses the ring an odd number of times.
    private fun inside(ring: List<DoubleArray>, x: Double, y: Double): Boolean {
        var result = false
        var j = ring.lastIndex
        for (i in ring.indices) {
            val (xi, yi) = ring[i]
            val (xj, yj) = ring[j]
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) result = !result
            j = i
        }
        return result
    }
}
