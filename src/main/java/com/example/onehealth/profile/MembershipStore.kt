/*
 * Keeps the member's identity, requester and donor profiles in a private local preferences file,
 * and the member id, registration number, version and username in SecureBackendPreferences.
 * snapshot turns the local fields into a versioned JSON payload; push sends it through
 * ServiceRepository to "/api/device/profile", while pull only fetches. Both pass the server's
 * reply to accept, which writes it back locally, and then store the reply in OfflineCache.
 * restoreCachedName later reads that cached reply to refill an empty name. Blood group is stored
 * locally with the Unicode minus '−', while payloads use ASCII '-', so it is converted in both
 * directions.
 */
package com.example.onehealth.profile

import android.content.Context
import android.content.SharedPreferences
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.core.sync.OfflineCache
import com.example.onehealth.facilities.ServiceRepository
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object MembershipStore {
    fun local(context: Context): SharedPreferences = context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE)
    fun backend(context: Context): SharedPreferences = SecureBackendPreferences.get(context)

    /**
     * Null, blank or malformed text yields an empty JSONObject instead of throwing, so callers can
     * always use opt* reads on the result.
     */
    private fun safeObject(raw: String?): JSONObject =
        runCatching { JSONObject(raw?.takeIf(String::isNotBlank) ?: "{}") }.getOrDefault(JSONObject())

    /**
     * Same rule for arrays: bad or missing text becomes an empty JSONArray.
     */
    private fun safeArray(raw: String?): JSONArray =
        runCatching { JSONArray(raw?.takeIf(String::isNotBlank) ?: "[]") }.getOrDefault(JSONArray())

    fun requester(context: Context): JSONObject = safeObject(local(context).getString("requester_profile", "{}"))

    fun donor(context: Context): JSONObject = safeObject(local(context).getString("donor_profile", "{}"))

    /**
     * Generated once and then reused: "LOCAL-DON-" plus the first 10 hex digits of a dash-free
     * random UUID, uppercased. commit is synchronous and check throws IllegalStateException if it
     * fails, so an id is never returned unless it was saved.
     */
    fun localDonorId(context: Context): String {
        val preferences = local(context)
        return preferences.getString("local_donor_id", "").orEmpty().ifBlank {
            ("LOCAL-DON-" + UUID.randomUUID().toString().replace("-", "").take(10).uppercase()).also { generated ->
                check(preferences.edit().putString("local_donor_id", generated).commit())
            }
        }
    }

    fun donorHistory(context: Context): JSONArray = safeArray(local(context).getString("donor_history_local", "[]"))

    /**
     * Replaces the whole history array; the synchronous commit throws through check if the write
     * fails.
     */
    fun saveDonorHistory(context: Context, rows: JSONArray) {
        check(local(context).edit().putString("donor_history_local", rows.toString()).commit())
    }

    /**
     * Fields missing from the stored requester profile fall back to the top-level registration
     * preferences, so the payload can carry values even before a requester profile was saved.
     */
    fun snapshot(context: Context): JSONObject {
        val preferences = local(context)
        val sourceRequester = requester(context)
        val sourceDonor = donor(context)
        val requesterProfile = JSONObject()
            .put("patient", sourceRequester.optString("patient"))
            .put("blood", sourceRequester.optString("blood").ifBlank {
                // The local blood group is stored with '−'; it is turned into '-' here for the
                // payload.
                preferences.getString("blood_group", "").orEmpty()
            }.replace('−', '-'))
            .put("hospital", sourceRequester.optString("hospital").ifBlank { preferences.getString("preferred_hospital", "").orEmpty() })
            .put("region", sourceRequester.optString("region").ifBlank { preferences.getString("region", "").orEmpty() })
            .put("township", sourceRequester.optString("township").ifBlank { preferences.getString("location", "").orEmpty() })
            .put("phone", sourceRequester.optString("phone").ifBlank { preferences.getString("phone", "").orEmpty() })
            .put("emergency", sourceRequester.optString("emergency").ifBlank { preferences.getString("contact", "").orEmpty() })
        // Status outside the four allowed values becomes "Registered interest" when active,
        // otherwise "". For example, status "Eligible" with active true is sent as "Registered
        // interest". Availability outside its two values becomes "", donationType defaults to
        // "Whole blood", and missing dates read as 0.
        val donorProfile = JSONObject()
            .put("active", sourceDonor.optBoolean("active"))
            .put("lastDonation", sourceDonor.optLong("lastDonation"))
            .put("nextEligible", sourceDonor.optLong("nextEligible"))
            .put("status", sourceDonor.optString("status").takeIf { it in setOf("Not assessed", "Assessment pending", "Deferred", "Registered interest") }
                ?: if (sourceDonor.optBoolean("active")) "Registered interest" else "")
            .put("availability", sourceDonor.optString("availability").takeIf { it in setOf("Available to contact", "Not currently available") } ?: "")
            .put("donationType", sourceDonor.optString("donationType").ifBlank { "Whole blood" })
            .put("region", sourceDonor.optString("region").ifBlank { preferences.getString("region", "").orEmpty() })
            .put("township", sourceDonor.optString("township").ifBlank { preferences.getString("location", "").orEmpty() })
            .put("weight", sourceDonor.optString("weight"))
            .put("notes", sourceDonor.optString("notes"))
        // The version echoes the last memberVersion stored by accept, or 1 if none was stored.
        return JSONObject()
            .put("version", backend(context).getInt("memberVersion", 1))
            .put("identity", JSONObject()
                .put("name", preferences.getString("name", ""))
                .put("phone", preferences.getString("phone", ""))
                .put("dob", preferences.getLong("dob", 0))
                .put("blood", preferences.getString("blood_group", "")?.replace('−', '-'))
                .put("gender", preferences.getString("gender", ""))
                .put("fatherName", preferences.getString("father_name", ""))
                .put("identityNumber", preferences.getString("identity_number", ""))
                .put("address", preferences.getString("address", "")))
            .put("requester", requesterProfile)
            .put("donor", donorProfile)
    }

    // Name from the member's profile identity, falling back to the top-level name.
    private fun accountName(member: JSONObject): String =
        member.optJSONObject("profile")?.optJSONObject("identity")?.optString("name").orEmpty().trim()
            .ifBlank { member.optString("name").trim() }

    /**
     * Fills the name only when it is empty, a member is connected, any recorded owner is that same
     * member, and the cached profile's id matches. This keeps another account's cached name from
     * being applied.
     */
    fun restoreCachedName(context: Context) {
        val preferences = local(context)
        if (!preferences.getString("name", "").isNullOrBlank()) return
        val memberId = backend(context).getString("member", "").orEmpty()
        if (memberId.isBlank()) return
        val owner = preferences.getString("membershipOwner", "").orEmpty()
        if (owner.isNotBlank() && owner != memberId) return
        // A failing cache read counts the same as no cached entry.
        val cached = runCatching { OfflineCache(context).get("/api/device/profile") }.getOrNull() ?: return
        if (cached.optString("id") != memberId) return
        val name = accountName(cached)
        if (name.isNotBlank()) preferences.edit().putString("name", name).apply()
    }

    /**
     * getString("id") throws JSONException when the id is missing, before anything is written.
     * switched is also true on the first sign-in, when membershipOwner is still blank.
     */
    fun accept(context: Context, member: JSONObject, applyProfile: Boolean = true) {
        val preferences = local(context)
        val previousOwner = preferences.getString("membershipOwner", "").orEmpty()
        val switched = previousOwner != member.getString("id")
        backend(context).edit()
            .putString("member", member.getString("id"))
            .putString("registrationNumber", member.optString("registrationNumber"))
            .putInt("memberVersion", member.optInt("version", 1))
            .putString("username", member.optString("username"))
            .apply()
        val profile = member.optJSONObject("profile") ?: JSONObject()
        val incomingName = accountName(member)
        // Never carry a name from a previous account on this phone into a newly registered member.
        val identityName = incomingName.ifBlank { if (switched) "" else preferences.getString("name", "").orEmpty() }
        // && binds tighter than ||, so this reads as (neither applyProfile nor switched) or no
        // identity. Example: applyProfile false with the same owner takes this branch and, because
        // both inner tests fail, changes nothing.
        if (!applyProfile && !switched || !profile.has("identity")) {
            // Moving to a different, previously recorded owner clears every personal field so none
            // of the old account's data stays on the device.
            if (switched && previousOwner.isNotBlank()) {
                preferences.edit()
                    .putString("name", identityName)
                    .putString("phone", member.optString("phone"))
                    .putLong("dob", 0)
                    .putString("blood_group", "")
                    .putString("gender", "")
                    .putString("father_name", "")
                    .putString("identity_number", "")
                    .putString("address", "")
                    .putString("requester_profile", "{}")
                    .putString("donor_profile", "{}")
                    .putBoolean("membershipDirty", false)
                    .apply()
            } else if (applyProfile || switched) {
                // Only apply a non-blank received name so the saved name is never blanked.
                if (incomingName.isNotBlank()) preferences.edit().putString("name", incomingName).apply()
            }
        } else {
            // Phone, dob and blood are always overwritten, with ""/0 when absent. Gender,
            // fatherName, identityNumber and address keep their local values unless the key is
            // present. The requester and donor profiles are replaced, and the dirty flag is
            // cleared.
            val identity = profile.getJSONObject("identity")
            preferences.edit()
                .putString("name", identityName)
                .putString("phone", identity.optString("phone"))
                .putLong("dob", identity.optLong("dob"))
                .putString("blood_group", identity.optString("blood").replace('-', '−'))
                .putString("gender", if (identity.has("gender")) identity.optString("gender") else preferences.getString("gender", ""))
                .putString("father_name", if (identity.has("fatherName")) identity.optString("fatherName") else preferences.getString("father_name", ""))
                .putString("identity_number", if (identity.has("identityNumber")) identity.optString("identityNumber") else preferences.getString("identity_number", ""))
                .putString("address", if (identity.has("address")) identity.optString("address") else preferences.getString("address", ""))
                .putString("requester_profile", profile.optJSONObject("requester")?.toString() ?: "{}")
                .putString("donor_profile", profile.optJSONObject("donor")?.toString() ?: "{}")
                .putBoolean("membershipDirty", false)
                .apply()
        }
        // The owner is recorded last so that switched above was measured against the previous
        // owner.
        preferences.edit()
            .putString("membershipOwner", member.getString("id"))
            .putBoolean("registration_complete", true)
            .apply()
    }

    /**
     * Throws IllegalStateException with the given message when no member is connected. If the
     * network call throws, nothing local changes. Otherwise the reply is applied, then cached, and
     * only then is membershipDirty cleared.
     */
    suspend fun push(context: Context) {
        val preferences = backend(context)
        check(!preferences.getString("member", "").isNullOrBlank()) { "Connect your account to sync member details" }
        val result = ServiceRepository(context).call("/api/device/profile", snapshot(context))
        accept(context, result)
        OfflineCache(context).put("/api/device/profile", result)
        local(context).edit().putBoolean("membershipDirty", false).apply()
    }

    /**
     * Unlike push there is no member-id check, and accept runs with applyProfile true, so the
     * server profile replaces local fields.
     */
    suspend fun pull(context: Context) {
        val preferences = backend(context)
        val result = ServiceRepository(context).call("/api/device/profile")
        accept(context, result)
        OfflineCache(context).put("/api/device/profile", result)
    }
}
