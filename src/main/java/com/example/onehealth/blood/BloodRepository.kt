/*
 * Serves blood donation data by combining server calls with a donor record and history kept on the
 * device by MembershipStore. profile and program take the server path only when the stored backend
 * prefs hold both a token and a member; otherwise they answer from localProfile, which rebuilds
 * level, certificates and progress from local history. Server profiles go through
 * mergeLocalHistory, which folds in locally saved donations without duplicates. saveProfile and
 * saveWalkIn hand writes to RequestQueue and return the receipt once it reports SYNCED, or else a
 * local preview marked _queued. The remaining methods pass a path and an optional JSON body
 * straight to ServiceRepository, with no cache or local fallback.
 */
package com.example.onehealth.blood

import android.content.Context
import com.example.onehealth.core.network.CareApiException
import com.example.onehealth.core.sync.OfflineCache
import com.example.onehealth.core.sync.RequestQueue
import com.example.onehealth.facilities.ServiceRepository
import com.example.onehealth.profile.MembershipStore
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Centralized access to the blood donor profile, requests, offers and location.
 * Donor registration and walk-ins are queued offline-first.
 */
class BloodRepository(private val context: Context) {
  /**
   * Every server call in this class goes through this one instance.
   */
  private val service = ServiceRepository(context)

  /**
   * Returns null unless the stored donor record has active set; otherwise builds a profile with
   * the server's field names from local data only.
   */
  private fun localProfile(): JSONObject? {
    val donor = MembershipStore.donor(context)
    if (!donor.optBoolean("active")) return null
    val local = MembershipStore.local(context)
    val localHistory = MembershipStore.donorHistory(context)
    // Maps the Unicode minus to an ASCII hyphen so both spellings of a negative group compare
    // equal.
    val bloodGroup = (local.getString("blood_group", "") ?: "").replace('−', '-')
    // Prefers a positive dob from the donor record, then the local prefs, else 0; if donorAge's
    // text is not an integer, age becomes 0.
    val dob = donor.optLong("dob").takeIf { it > 0 } ?: local.getLong("dob", 0L)
    val age = donorAge(dob).toIntOrNull() ?: 0
    // Only Completed rows count, sorted oldest first so that index threshold - 1 is the donation
    // that reached each threshold.
    val completed = (0 until localHistory.length()).mapNotNull { localHistory.optJSONObject(it) }
      .filter { it.optString("status") == "Completed" }
      .sortedBy { it.optLong("created") }
    val total = completed.size
    val localDonorId = MembershipStore.localDonorId(context)
    val certificates = JSONArray()
    // With 12 completed donations, Brown and Silver certificates are issued, dated by the 5th and
    // 10th donations' created times, or by the current time if that row has no positive created.
    val levels = listOf(5 to "Brown", 10 to "Silver", 20 to "Gold", 50 to "Honor Donor")
    for ((threshold, level) in levels) {
      if (total >= threshold) {
        val createdAt = completed.getOrNull(threshold - 1)?.optLong("created")?.takeIf { it > 0 }
          ?: System.currentTimeMillis()
        certificates.put(JSONObject()
          .put("id", "LOCAL-CERT-$threshold-${localDonorId.takeLast(6)}")
          .put("level", level)
          .put("threshold", threshold)
          .put("issued", createdAt)
          .put("_local", true))
      }
    }
    val currentLevel = when {
      total >= 50 -> "Honor Donor"
      total >= 20 -> "Gold"
      total >= 10 -> "Silver"
      total >= 5 -> "Brown"
      else -> "New Donor"
    }
    // For 12 donations the target is 20; past 20 it stays 50, and progress is capped at the
    // target, so 60 donations report 50 of 50.
    val nextTarget = when {
      total >= 20 -> 50
      total >= 10 -> 20
      total >= 5 -> 10
      else -> 5
    }
    // _queued is true while the donor status is Pending Sync; available falls back to the
    // availability text when the record has no available flag; eligibility is Pending review
    // unless selfEligible is explicitly false.
    return JSONObject()
      .put("registered", true)
      .put("_localOnly", true)
      .put("_queued", donor.optString("status") == "Pending Sync")
      .put("donorId", donor.optString("donorId").ifBlank { localDonorId })
      .put("blood_group", bloodGroup)
      .put("age", age)
      .put("available", if (donor.optBoolean("available", donor.optString("availability") == "Available to contact")) 1 else 0)
      .put("program_status", donor.optString("programStatus").ifBlank { "Active" })
      .put("eligibility", if (donor.optBoolean("selfEligible", true)) "Pending review" else "Deferred")
      .put("next_eligible", donor.optLong("nextEligible"))
      .put("last_donation", donor.optLong("lastDonation"))
      .put("registeredAt", donor.optLong("registrationDate"))
      .put("totalDonations", total)
      .put("currentLevel", currentLevel)
      .put("nextLevelTarget", nextTarget)
      .put("progress", total.coerceAtMost(nextTarget))
      .put("history", localHistory)
      .put("profileDetails", JSONObject(donor.toString()))
      .put("certificates", certificates)
  }

  private fun mergeLocalHistory(source: JSONObject): JSONObject {
    // Works on a string round-trip copy so the caller's response, which may also have been cached,
    // is not changed.
    val result = JSONObject(source.toString())
    val merged = mutableListOf<JSONObject>()
    val keys = linkedSetOf<String>()
    fun add(row: JSONObject) {
      val serverId = row.optString("id")
      val clientId = row.optString("clientRequestId")
      // Key precedence is server id, then clientRequestId, then a composite of hospital, time and
      // source. Server rows are added first, so on a key clash the server copy wins. A row whose
      // clientRequestId an earlier row carried is the same donation, whatever its id.
      val key = when {
        serverId.isNotBlank() -> "id:$serverId"
        clientId.isNotBlank() -> "client:$clientId"
        else -> "row:${row.optString("hospital_name")}|${row.optLong("created")}|${row.optString("sourceType")}"
      }
      val clientKey = if (clientId.isNotBlank()) "client:$clientId" else null
      if (clientKey != null && clientKey in keys) return
      // Example: a server row with id A1 and clientRequestId c1 reserves both id:A1 and client:c1,
      // so a later local preview LOCAL-… carrying c1 is skipped.
      if (keys.add(key)) {
        clientKey?.let { keys.add(it) }
        merged += JSONObject(row.toString())
      }
    }
    val server = result.optJSONArray("history") ?: JSONArray()
    for (i in 0 until server.length()) server.optJSONObject(i)?.let(::add)
    val local = MembershipStore.donorHistory(context)
    for (i in 0 until local.length()) local.optJSONObject(i)?.let(::add)
    // Newest first; rows without created read as 0 and sink to the end.
    merged.sortByDescending { it.optLong("created") }
    result.put("history", JSONArray().apply { merged.forEach { put(it) } })
    if (result.optString("donorId").isBlank()) result.put("donorId", MembershipStore.localDonorId(context))
    // The in listOf(0, null) test covers both an absent and an empty profileDetails object.
    if (result.optJSONObject("profileDetails")?.length() in listOf(0, null)) {
      result.put("profileDetails", MembershipStore.donor(context))
    }
    return result
  }

  suspend fun profile(): JSONObject {
    val backend = MembershipStore.backend(context)
    // Signed out: no network call is made at all.
    if (backend.getString("token", "").isNullOrBlank() || backend.getString("member", "").isNullOrBlank()) {
      return localProfile() ?: JSONObject().put("registered", false).put("_localOnly", true)
    }
    return try {
      val remote = service.call("/api/blood/profile")
      // A registered reply is cached and merged; an unregistered one yields to a local
      // registration still awaiting sync, if present.
      if (remote.optBoolean("registered")) {
        OfflineCache(context).put("/api/blood/profile", remote)
        mergeLocalHistory(remote)
      } else localProfile() ?: mergeLocalHistory(remote)
    } catch (error: CancellationException) { throw error }
    catch (error: Exception) {
      // Client errors other than 408 and 429 are treated as final: the local profile or the error.
      // Network errors, 5xx, 408 and 429 fall back to the last cached registered reply, then the
      // local profile, then an offline stub.
      if (error is CareApiException && error.statusCode in 400..499 && error.statusCode !in listOf(408, 429)) {
        localProfile() ?: throw error
      } else {
      OfflineCache(context).get("/api/blood/profile")?.let { mergeLocalHistory(it) }
        ?: localProfile()
        ?: JSONObject().put("registered", false).put("_offline", true)
      }
    }
  }

  /** Queues the donor registration; until it is synced the local profile is returned, marked as queued. */
  suspend fun saveProfile(data: JSONObject): JSONObject = try {
    // A queue failure still reports _queued, adding _queueFallback so callers can tell the write
    // may not be stored.
    val queued = RequestQueue(context).submitDonor(data)
    if (queued.status == "SYNCED") JSONObject(queued.receipt)
    else (localProfile() ?: JSONObject()).put("_queued", true)
  } catch (error: CancellationException) { throw error }
  catch (error: Exception) {
    (localProfile() ?: JSONObject().put("registered", true))
      .put("_queued", true).put("_queueFallback", true)
  }

  /**
   * Donor-recorded walk-in can be saved even when this device has no completed
   * donor registration yet. A local preview row is kept immediately and the
   * sync is queued, keyed by clientRequestId.
   */
  suspend fun saveWalkIn(data: JSONObject): JSONObject {
    // Reusing the caller's clientRequestId makes retries map to the same preview row and queue
    // entry; the preview id takes its first 8 characters, uppercased.
    val clientRequestId = data.optString("clientRequestId").ifBlank { UUID.randomUUID().toString() }
    val now = System.currentTimeMillis()
    val localRow = JSONObject()
      .put("id", "LOCAL-${clientRequestId.take(8).uppercase()}")
      .put("clientRequestId", clientRequestId)
      .put("hospital_name", data.optString("hospitalName"))
      .put("hospital_code", data.optString("hospitalCode"))
      .put("donationType", data.optString("donationType", "Whole blood"))
      .put("occasion", data.optString("occasion", "Voluntary"))
      .put("notes", data.optString("notes"))
      .put("sourceType", "Walk-in Donation")
      .put("status", "Pending Sync")
      .put("created", now)
    val local = MembershipStore.donorHistory(context)
    // A retry with the same clientRequestId adds no second preview row.
    val duplicate = (0 until local.length()).any {
      local.optJSONObject(it)?.optString("clientRequestId") == clientRequestId
    }
    if (!duplicate) {
      local.put(localRow)
      MembershipStore.saveDonorHistory(context, local)
    }
    return try {
      // The same clientRequestId is given to the queue, so the synced server row and this preview
      // share it and mergeLocalHistory keeps only one.
      val queued = RequestQueue(context).submit("Walk-in donation", "/api/blood/walk-ins", data, clientRequestId)
      if (queued.status == "SYNCED") JSONObject(queued.receipt)
      else JSONObject(localRow.toString()).put("_queued", true)
    } catch (error: CancellationException) { throw error }
    catch (error: Exception) {
      JSONObject(localRow.toString()).put("_queued", true).put("_queueFallback", true)
    }
  }

  /**
   * The server call runs first, so if it throws, the local donor record is left as it was.
   */
  suspend fun program(action: String, version: Int): JSONObject {
    val backend = MembershipStore.backend(context)
    val signedIn = !backend.getString("token", "").isNullOrBlank() &&
      !backend.getString("member", "").isNullOrBlank()
    val normalizedAction = action.lowercase()
    val response = if (signedIn) {
      service.call("/api/blood/program", JSONObject().put("action", normalizedAction).put("version", version))
    } else {
      localProfile() ?: JSONObject().put("registered", true).put("_localOnly", true)
    }
    val donor = MembershipStore.donor(context)
    // pause keeps programStatus Active but marks the donor unavailable; leave sets Left. An
    // unrecognised action changes no field, yet the record is still rewritten and marked dirty.
    when (normalizedAction) {
      "leave" -> donor.put("programStatus", "Left").put("available", false).put("availability", "Not currently available")
      "pause" -> donor.put("programStatus", "Active").put("available", false).put("availability", "Not currently available")
      "resume", "rejoin" -> donor.put("programStatus", "Active").put("available", true).put("availability", "Available to contact")
    }
    // membershipDirty is set alongside the rewritten donor_profile; apply() writes asynchronously.
    MembershipStore.local(context).edit().putString("donor_profile", donor.toString()).putBoolean("membershipDirty", true).apply()
    // When signed out, localProfile is called after the edit rather than reusing the response
    // built before it.
    return if (signedIn) mergeLocalHistory(response) else localProfile() ?: response
  }

  /**
   * consent is always sent as true.
   */
  suspend fun location(lat: Double, lng: Double): JSONObject = service.call("/api/blood/location",
    JSONObject().put("lat", lat).put("lng", lng).put("consent", true))

  suspend fun requests(): JSONObject = service.call("/api/blood/requests")

  suspend fun request(id: String): JSONObject = service.call("/api/blood/requests/$id")

  suspend fun cancel(id: String, version: Int): JSONObject = service.call(
    "/api/blood/requests/$id/cancel", JSONObject().put("version", version))

  suspend fun nearbyRequests(): JSONObject = service.call("/api/blood/nearby-requests")

  suspend fun acceptNearby(requestId: String): JSONObject = service.call(
    "/api/blood/nearby-requests/$requestId/accept", JSONObject())

  suspend fun offers(): JSONObject = service.call("/api/blood/offers")

  suspend fun offer(id: String): JSONObject = service.call("/api/blood/offers/$id")

  suspend fun status(id: String, status: String, version: Int): JSONObject =
    service.call("/api/blood/offers/$id/status", JSONObject().put("status", status).put("version", version))

  /**
   * accuracyMeters is added only when non-null, widened to Double for JSON.
   */
  suspend fun checkIn(id: String, version: Int, lat: Double, lng: Double, accuracyMeters: Float?): JSONObject =
    service.call("/api/blood/offers/$id/check-in", JSONObject().put("version", version)
      .put("lat", lat).put("lng", lng).apply { accuracyMeters?.let { put("accuracyMeters", it.toDouble()) } })

  /**
   * Same body shape as checkIn, sent to the complete endpoint.
   */
  suspend fun reportDonation(id: String, version: Int, lat: Double, lng: Double, accuracyMeters: Float?): JSONObject =
    service.call("/api/blood/offers/$id/complete", JSONObject().put("version", version)
      .put("lat", lat).put("lng", lng).apply { accuracyMeters?.let { put("accuracyMeters", it.toDouble()) } })

  suspend fun confirmCompletion(requestId: String, offerId: String, version: Int): JSONObject =
    service.call("/api/blood/requests/$requestId/offers/$offerId/confirm",
      JSONObject().put("version", version))
}
