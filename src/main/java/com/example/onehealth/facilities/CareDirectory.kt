/*
 * Builds an in-memory directory of townships and hospitals, used to fill region, township and
 * hospital pickers and to map between hospital names and codes. During construction it reads a
 * cached backend snapshot from shared preferences, falling back list by list to JSON assets, and
 * then derives lookup maps from the resulting lists. Because property initializers run top to
 * bottom, the township list and its maps must be declared before the hospital list, which resolves
 * township ids through them. Public lookups afterwards only read these maps, cleaning hospital
 * names per language on each call.
 */
package com.example.onehealth.facilities

import android.content.Context
import android.content.SharedPreferences
import com.example.onehealth.core.network.ServerConfig
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Health-facility directory. Loads the township and hospital datasets
 * shipped with the app, and prefers a cached backend snapshot over them.
 */
class CareDirectory(context: Context) {

    // -- Backend-driven directory override ------------------------------
    //
    // Applied at construction: the cached snapshot beats the bundled assets
    // for the lists below. Each list overrides independently — a snapshot
    // without a list falls back to the bundled one. All lookup maps further
    // down build from the resulting lists. A snapshot cached for a different
    // server is ignored.
    private val cache = context.getSharedPreferences(
        "onehealth_directory", Context.MODE_PRIVATE,
    )

    /**
     * The snapshot is trusted only when its stored "source" equals this server URL, so switching
     * servers falls back to the bundled assets until a new snapshot is written.
     */
    private val base = ServerConfig.url(context)

    private val cached: JSONObject? = if (cache.getString("source", null) == base) {
        // A missing or unparsable "data" entry becomes null instead of throwing, which sends every
        // list below to its asset fallback.
        runCatching {
            JSONObject(cache.getString("data", "") ?: "")
        }.getOrNull()
    } else {
        null
    }

    /**
     * Reads a flat JSON object of key to Myanmar-script name; any read or parse failure yields an
     * empty map, so Myanmar display names simply fall back to the Latin name.
     */
    private fun loadTownshipMm(context: Context, file: String): Map<String, String> = runCatching {
        val json = context.assets.open(file)
            .bufferedReader()
            .use { it.readText().removePrefix("\uFEFF") }
        val out = JSONObject(json)
        out.keys().asSequence().associateWith { out.optString(it) }
    }.getOrDefault(emptyMap())

    private val townshipMmById = loadTownshipMm(context, "townships_mm.json")

    private val townshipMmByName = loadTownshipMm(context, "myanmar.json")

    /**
     * Snapshot rows use backend field names (township_code, township_name, state_region), while
     * the asset fallback uses id, name and region; an asset read or parse failure here is not
     * caught and propagates out of the constructor.
     */
    val townships: List<Township> = cached?.optJSONArray("townships")?.let { a ->
        List(a.length()) {
            val o = a.getJSONObject(it)
            Township(
                id = o.getString("township_code"),
                name = o.getString("township_name"),
                region = o.getString("state_region"),
            )
        }
    } ?: run {
        val townshipJson = context.assets.open("townships.json")
            .bufferedReader()
            .use { it.readText().removePrefix("\uFEFF") }
        val townshipArray = JSONArray(townshipJson)
        List(townshipArray.length()) {
            val o = townshipArray.getJSONObject(it)
            Township(
                id = o.getString("id"),
                name = o.getString("name"),
                region = o.getString("region"),
            )
        }
    }

    private val townshipById = townships.associateBy { it.id }

    private val townsByRegion: Map<String, List<String>> =
        townships.groupBy { it.region }
            .mapValues { (_, rows) -> rows.map { it.name }.sorted() }

    /**
     * The NUL separator keeps region and name distinct, so a region ending in a township's prefix
     * cannot collide with another pair.
     */
    private val townshipByRegionAndName =
        townships.associateBy { "${it.region}\u0000${it.name}" }

    /**
     * If the same township name occurs in several regions, the last one in list order wins.
     */
    private val regionByTownName = townships.associate { it.name to it.region }

    val regions: List<String> = townsByRegion.keys.sorted()

    /**
     * The first pattern tests for any character in these Unicode blocks; the second matches whole
     * runs so they can be replaced by one space.
     */
    private val myanmarChars = Regex("[\\u1000-\\u109F\\uAA60-\\uAA7F\\uA9E0-\\uA9FF]")
    private val myanmarRuns = Regex("[\\u1000-\\u109F\\uAA60-\\uAA7F\\uA9E0-\\uA9FF]+")
    private val latinRuns = Regex("[A-Za-z]+")
  
    private val hospitals: List<Hospital> = cached?.optJSONArray("hospitals")?.let { a ->
        List(a.length()) {
            val o = a.getJSONObject(it)
            Hospital(
                nameEn = o.optString("hospital_name_en"),
                nameMm = o.optString("hospital_name_mm"),
                townshipId = townships.firstOrNull { t ->
                    t.region == o.optString("state_region") &&
                        t.name == o.optString("township")
                }?.id.orEmpty(),
                code = o.optString("hospital_code"),
                latitude = o.optString("latitude").toDoubleOrNull()
                    ?.takeIf { lat -> lat.isFinite() && lat in -90.0..90.0 },
                longitude = o.optString("longitude").toDoubleOrNull()
                    ?.takeIf { lon -> lon.isFinite() && lon in -180.0..180.0 },
            )
        }
    } ?: run {
        val hospitalJson = context.assets.open("hospitals.json")
            .bufferedReader()
            .use { it.readText().removePrefix("\uFEFF") }
        val hospitalArray = JSONArray(hospitalJson)
        List(hospitalArray.length()) {
            val o = hospitalArray.getJSONObject(it)
            Hospital(
                nameEn = o.optString("nameEn"),
                nameMm = o.optString("nameMm"),
                townshipId = o.optString("townshipId"),
                code = o.optString("code"),
                latitude = o.optString("latitude").toDoubleOrNull()
                    ?.takeIf { lat -> lat.isFinite() && lat in -90.0..90.0 },
                longitude = o.optString("longitude").toDoubleOrNull()
                    ?.takeIf { lng -> lng.isFinite() && lng in -180.0..180.0 },
            )
        }
    }

    /**
     * Computed on first use without synchronisation; hospitals with blank codes are left out, so
     * looking up an empty code finds nothing.
     */
    private val hospitalByCode by lazy(LazyThreadSafetyMode.NONE) {
        hospitals.filter { it.code.isNotBlank() }.associateBy { it.code }
    }

    private val hospitalsByRegion by lazy(LazyThreadSafetyMode.NONE) {
        hospitals.groupBy { townshipById[it.townshipId]?.region.orEmpty() }
    }

    fun towns(region: String): List<String> = townsByRegion[region] ?: emptyList()

    fun validTown(region: String, name: String) =
        "$region\u0000$name" in townshipByRegionAndName

    fun regionFor(name: String): String = regionByTownName[name] ?: ""

    /**
     * Prefers the id-keyed Myanmar name, then the name-keyed one, then the Latin name; any
     * language other than "my" returns the name unchanged.
     */
    fun townshipDisplayName(region: String, name: String, language: String): String {
        if (language != "my") return name
        val township = townshipByRegionAndName["$region\u0000$name"] ?: return name
        return townshipMmById[township.id].orEmpty()
            .ifBlank { townshipMmByName[name].orEmpty() }
            .ifBlank { name }
    }

    /**
     * Example: "General Hospital (Yangon)" becomes "General Hospital Yangon", since brackets turn
     * into spaces, spaces collapse and edge punctuation is trimmed.
     */
    private fun tidy(value: String): String =
        value
            .replace(Regex("[()\\[\\]{}]+"), " ")
            .replace(Regex("[•|/\\\\]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim(' ', '-', '\u2013', '\u2014', ',', '.')

    private fun cleanEnglish(value: String): String {
        if (!latinRuns.containsMatchIn(value)) return ""
        return tidy(value.replace(myanmarRuns, " "))
    }

    private fun cleanMyanmar(value: String): String {
        if (!myanmarChars.containsMatchIn(value)) return ""
        val withoutLatinHospitalWords =
            value.replace(Regex("[A-Za-z][A-Za-z0-9 .,'’&+()/-]*"), " ")
        return tidy(withoutLatinHospitalWords)
    }

    /**
     * Falls back to cleaning the other-language field when the preferred one yields nothing; a
     * blank result makes hospitalOptions drop the hospital.
     */
    private fun displayName(h: Hospital, language: String): String =
        if (language == "my") {
            cleanMyanmar(h.nameMm).ifBlank { cleanMyanmar(h.nameEn) }
        } else {
            cleanEnglish(h.nameEn).ifBlank { cleanEnglish(h.nameMm) }
        }

    private fun townshipFor(h: Hospital, region: String? = null): Township? {
        val township = townshipById[h.townshipId] ?: return null
        // A null region skips the region check; otherwise a hospital whose township lies in
        // another region is treated as absent.
        return if (region == null || township.region == region) township else null
    }

    // Great-circle distance (haversine) in kilometres.
    private fun distanceKm(
        latitude1: Double,
        longitude1: Double,
        latitude2: Double,
        longitude2: Double,
    ): Double {
        // Example: two points one degree of latitude apart give half about 7.615e-5, sqrt about
        // 0.0087266, and about 111.19 km.
        val earthRadiusKm = 6371.0088
        val deltaLatitude = Math.toRadians(latitude2 - latitude1)
        val deltaLongitude = Math.toRadians(longitude2 - longitude1)
        val radiansLatitude1 = Math.toRadians(latitude1)
        val radiansLatitude2 = Math.toRadians(latitude2)
        val half = sin(deltaLatitude / 2.0) * sin(deltaLatitude / 2.0) +
            cos(radiansLatitude1) * cos(radiansLatitude2) *
            sin(deltaLongitude / 2.0) * sin(deltaLongitude / 2.0)
        // Clamping keeps rounding error from pushing the value above 1, which would make asin
        // return NaN.
        return earthRadiusKm * 2.0 * asin(half.coerceIn(0.0, 1.0).let(Math::sqrt))
    }

    /**
     * When both origin coordinates are given, hospitals with coordinates come first by ascending
     * distance; the rest follow alphabetically by lowercase name.
     */
    fun hospitalOptions(
        region: String,
        language: String,
        originLat: Double? = null,
        originLng: Double? = null,
    ): List<HospitalOption> =
        hospitalsByRegion[region].orEmpty().mapNotNull { h ->
            val township = townshipFor(h, region) ?: return@mapNotNull null
            val display = displayName(h, language).takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            // searchText joins raw and cleaned names, township names and code, so a filter can
            // match any of them.
            val townshipDisplay = if (language == "my") {
                townshipDisplayName(township.region, township.name, language)
            } else {
                township.name
            }
            HospitalOption(
                code = h.code,
                name = display,
                township = township.name,
                townshipDisplay = townshipDisplay,
                latitude = h.latitude,
                longitude = h.longitude,
                distanceKm = if (
                    originLat != null &&
                    originLng != null &&
                    h.latitude != null &&
                    h.longitude != null
                ) {
                    distanceKm(
                        originLat,
                        originLng,
                        h.latitude,
                        h.longitude,
                    )
                } else {
                    null
                },
                searchText = listOf(
                    h.nameEn,
                    h.nameMm,
                    display,
                    township.name,
                    townshipDisplay,
                    h.code,
                ).joinToString(" "),
            )
        }
            .distinctBy { it.code.ifBlank { "${it.name}|${it.township}" } }
            .sortedWith(
                compareBy<HospitalOption> { it.distanceKm == null }
                    .thenBy { it.distanceKm ?: Double.MAX_VALUE }
                    .thenBy { it.name.lowercase() },
            )

    fun hospitalName(code: String, language: String): String =
        hospitalByCode[code]?.let { displayName(it, language) }.orEmpty()

    /**
     * Unlike hospitalName, this ignores language and always tries English first, falling back to
     * the raw fields when cleaning removes everything.
     */
    fun hospitalCanonicalName(code: String): String {
        val h = hospitalByCode[code] ?: return ""
        return cleanEnglish(h.nameEn)
            .ifBlank { cleanMyanmar(h.nameMm) }
            .ifBlank { h.nameEn.ifBlank { h.nameMm } }
    }

    fun hospitalTownshipByCode(region: String, code: String): String =
        hospitalByCode[code]?.let { townshipFor(it, region)?.name }.orEmpty()

    fun hasHospital(region: String, code: String) =
        hospitalByCode[code]?.let { townshipFor(it, region) != null } == true

    /**
     * Compares the tidied, lowercased input with six raw and cleaned variants of each hospital
     * name and returns the first match's code; no match, or a match with a blank code, gives an
     * empty string.
     */
    fun resolveHospitalCode(region: String, name: String): String {
        val needle = tidy(name).lowercase()
        return hospitals.firstOrNull { h ->
            townshipFor(h, region) != null &&
                listOf(
                    h.nameEn,
                    h.nameMm,
                    cleanEnglish(h.nameEn),
                    cleanMyanmar(h.nameMm),
                    cleanEnglish(h.nameMm),
                    cleanMyanmar(h.nameEn),
                ).any { tidy(it).lowercase() == needle }
        }?.code.orEmpty()
    }

    /**
     * These name-only lists always use English names and end with a fixed "Hospital not listed"
     * entry, which has no code.
     */
    fun hospitals(region: String): List<String> =
        hospitalOptions(region, "en").map { it.name } + "Hospital not listed"

    fun hospitals(region: String, town: String): List<String> =
        hospitalOptions(region, "en")
            .filter { it.township == town }
            .map { it.name } + "Hospital not listed"

    fun hospitalTownship(region: String, name: String): String =
        hospitalTownshipByCode(region, resolveHospitalCode(region, name))

    fun hospitalCode(region: String, name: String): String =
        resolveHospitalCode(region, name)

    /**
     * Returns the code only when the resolved hospital lies in the given township; otherwise the
     * result is empty.
     */
    fun hospitalCode(region: String, town: String, name: String): String {
        val code = resolveHospitalCode(region, name)
        return if (hospitalTownshipByCode(region, code) == town) code else ""
    }

    companion object {
        /**
         * Negative groups use the Unicode minus sign rather than a hyphen, so stored values
         * compared against this list must use the same character.
         */
        val bloodGroups = listOf("A+", "B+", "AB+", "O+", "O\u2212", "AB\u2212", "B\u2212", "A\u2212")
        val genders = listOf("Female", "Male", "Other", "Prefer not to say")
    }
}
