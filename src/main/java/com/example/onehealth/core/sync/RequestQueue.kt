/*
 * Keeps a database-backed queue of outgoing care requests and sends them to the server, with each
 * row scoped to an owner key made of the server URL plus a member, device or unconnected identity.
 * Rows enter through importDrafts, enqueue, submit, submitDonor and customForm. They leave through
 * syncOne, which claims a row, calls the API and records SYNCED, PENDING_SYNC or FAILED together
 * with a user-facing message. Rows saved under the unconnected owner are moved to the signed-in
 * owner by enqueue, retry and resumeAuthenticated, and only then can they be sent. Background
 * sending runs through scheduleWork and drain, and all methods share the DAO rows and the
 * MembershipStore preferences token, member, deviceId, drafts, donor_profile and donor history.
 */
package com.example.onehealth.core.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.network.CareApiException
import com.example.onehealth.core.network.ServerConfig
import com.example.onehealth.notifications.TeamIncomingAlerts
import com.example.onehealth.profile.MembershipStore
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * By default db is the shared RequestQueueDatabase and scheduleWork is the companion's schedule;
 * callers can pass replacements, for example a scheduler that does not touch WorkManager.
 */
class RequestQueue(
    private val context: Context,
    private val db: RequestQueueDatabase = RequestQueueDatabase.get(context),
    private val scheduleWork: (Context) -> Unit = { schedule(it) },
) {
    private val dao = db.queue()

    // Owner key for rows saved without a member or device identity, for example "S|unconnected"
    // for server S. When owner() also finds neither a member nor a device id, both keys are the
    // same string, which is why several methods compare them before running a second query.
    private fun unconnectedOwner(): String =
        "${ServerConfig.url(context).trimEnd(*charArrayOf())}|unconnected"

    // Copies the JSON drafts from local preferences into the queue. A draft is queued only if it
    // has a clientId and is either a patient draft or a named "Become a donor" draft. Running the
    // import again never duplicates rows: a known id only gets its payload refreshed, and only
    // while that row is still DRAFT and the draft has no serverId.
    suspend fun importDrafts() = withContext(Dispatchers.IO) {
        val prefs = MembershipStore.local(context)
        val drafts = JSONArray(prefs.getString("drafts", "[]"))
        for (index in 0 until drafts.length()) {
            val draft = drafts.getJSONObject(index)
            val patientDraft = draft.has("patient")
            // When a draft has a "patient" key it is treated as a requester record, even if its
            // kind also says donor.
            val donorDraft = draft.optString("kind") == "Become a donor" && draft.has("name")
            if (!(patientDraft || donorDraft) || !draft.has("clientId")) continue
            val id = draft.getString("clientId")
            val payload = JSONObject()
                .put("type", if (patientDraft) "requester" else "donor")
                .put("consent", true)
                .put("payload", draft)
                .put("clientRequestId", id)
                .put("clientId", id)
            // An existing row that is SYNCED, PENDING_SYNC or FAILED, or whose draft already
            // carries a serverId, is left unchanged and the draft is skipped.
            val existing = dao.get(id)
            if (existing != null) {
                if (existing.status == "DRAFT" && draft.optString("serverId").isBlank()) {
                    dao.replaceDraftPayload(id, payload.toString(), System.currentTimeMillis())
                }
                continue
            }
            dao.insert(
                QueuedRequest().apply {
                    clientRequestId = id
                    // Imported rows always go to the current owner, because they target
                    // /api/device/records, which enqueue also never stores under the unconnected
                    // owner.
                    owner = Companion.owner(context)
                    serverUrl = ServerConfig.url(context)
                    endpoint = "/api/device/records"
                    kind = if (patientDraft) "Blood Request" else "Donor interest"
                    this.payload = payload.toString()
                    // A draft with a serverId was already accepted by the server, so it is stored
                    // as SYNCED with a receipt rebuilt from serverId and serverStatus instead of
                    // being sent again.
                    status = if (draft.optString("serverId").isBlank()) "DRAFT" else "SYNCED"
                    receipt = if (status == "SYNCED") {
                        JSONObject()
                            .put("id", draft.optString("serverId"))
                            .put("status", draft.optString("serverStatus"))
                            .toString()
                    } else ""
                    // Keeps the draft's original savedAt time when present, so imported rows keep
                    // their creation order.
                    createdAt = draft.optLong("savedAt", System.currentTimeMillis())
                    updatedAt = createdAt
                },
            )
        }
    }

    // Joins the current owner's rows with the unconnected rows. distinctBy removes the duplicates
    // that appear when both owner keys are the same string.
    suspend fun rows(): List<QueuedRequest> = withContext(Dispatchers.IO) {
        (dao.list(owner(context)) + dao.list(unconnectedOwner()))
            .distinctBy { it.clientRequestId }
    }
    // Hides rows that belong to any other owner by returning null for them, so one account cannot
    // read another account's queued request by its id.
    suspend fun get(id: String): QueuedRequest? = withContext(Dispatchers.IO) {
        dao.get(id)?.takeIf { it.owner == owner(context) || it.owner == unconnectedOwner() }
    }

    // Returns true only when dao.deleteDraft removed exactly one row; which statuses may be
    // deleted is decided by that DAO query.
    suspend fun deleteDraft(id: String): Boolean = withContext(Dispatchers.IO) {
        val target = dao.get(id) ?: return@withContext false
        if (target.owner != owner(context) && target.owner != unconnectedOwner()) return@withContext false
        dao.deleteDraft(id) == 1
    }

    // After deleting the failed row, it also removes the matching clientId from the stored drafts
    // array. Without this, the next importDrafts would insert the deleted request again.
    suspend fun deleteFailed(id: String): Boolean = withContext(Dispatchers.IO) {
        val target = dao.get(id) ?: return@withContext false
        if (target.owner != owner(context) && target.owner != unconnectedOwner()) return@withContext false
        if (dao.deleteFailed(id) != 1) return@withContext false
        val prefs = MembershipStore.local(context)
        val drafts = JSONArray(prefs.getString("drafts", "[]"))
        val kept = JSONArray()
        for (index in 0 until drafts.length()) {
            val draft = drafts.getJSONObject(index)
            if (draft.optString("clientId") != id) kept.put(draft)
        }
        // commit() writes synchronously, so the drafts array is updated before true is returned.
        prefs.edit().putString("drafts", kept.toString()).commit()
        true
    }

    // Prefers the current owner's outstanding donor registration and falls back to the unconnected
    // one. The second query is skipped when both keys are identical.
    suspend fun pendingDonor(): QueuedRequest? = withContext(Dispatchers.IO) {
        val current = owner(context)
        val anonymous = unconnectedOwner()
        dao.outstanding(current, "/api/blood/profile")
            ?: if (current != anonymous) dao.outstanding(anonymous, "/api/blood/profile") else null
    }

    // Looks for an editable donor registration in this order: the current owner, the unconnected
    // owner, then any unconnected donor work with this endpoint. Only when all three find nothing
    // does it create a new row through submit.
    suspend fun submitDonor(body: JSONObject): QueuedRequest {
        val endpoint = "/api/blood/profile"
        // Reuse an editable donor registration instead of queueing a second one.
        val existing = withContext(Dispatchers.IO) {
            val current = owner(context)
            val anonymous = unconnectedOwner()
            dao.editable(current, endpoint)
                ?: (if (current != anonymous) dao.editable(anonymous, endpoint) else null)
                ?: dao.unconnectedDonorWork().firstOrNull { it.endpoint == endpoint }
        } ?: return submit("Donor registration", endpoint, body)
        withContext(Dispatchers.IO) {
            // Copies the body through toString so the caller's JSONObject is not changed, and
            // keeps the existing row's id in both id fields.
            val payload = JSONObject(body.toString())
                .put("clientRequestId", existing.clientRequestId)
                .put("clientId", existing.clientRequestId)
                .toString()
            dao.replacePayload(existing.clientRequestId, payload, System.currentTimeMillis())
        }
        scheduleWork(context)
        // Attempts to send right away. syncOne returns without sending if the row is not owned by
        // the current owner or no token is stored.
        syncOne(existing.clientRequestId)
        // get hides rows of other owners, so the direct dao.get fallback returns a reused row that
        // is still under the unconnected owner.
        return get(existing.clientRequestId)
            ?: withContext(Dispatchers.IO) { dao.get(existing.clientRequestId) }!!
    }

    suspend fun enqueue(
        kind: String,
        endpoint: String,
        body: JSONObject,
        id: String = UUID.randomUUID().toString(),
        draft: Boolean = false,
    ): QueuedRequest = withContext(Dispatchers.IO) {
        // Runs before anything is stored, so it is called even when the local save below fails.
        TeamIncomingAlerts.recordOwn(context, id)
        val url = ServerConfig.url(context)
        val payload = JSONObject(body.toString())
            .put("clientRequestId", id)
            .put("clientId", id)
            .toString()
        // Member-scoped requests saved without a member stay unconnected until bound.
        val storageOwner = when {
            // Device records are always stored under the current owner. Other endpoints are stored
            // unconnected while no member is stored.
            endpoint == "/api/device/records" -> owner(context)
            MembershipStore.backend(context).getString("member", "")
                .isNullOrBlank() -> unconnectedOwner()
            else -> owner(context)
        }
        val row = QueuedRequest().apply {
            clientRequestId = id
            owner = storageOwner
            serverUrl = url
            this.endpoint = endpoint
            this.kind = kind
            this.payload = payload
            status = if (draft) "DRAFT" else "PENDING_SYNC"
            createdAt = System.currentTimeMillis()
            updatedAt = createdAt
        }
        try {
            // All checks and the write happen in one transaction. A donor profile allows at most
            // one outstanding row per owner unless it is the same id. An existing id must keep its
            // endpoint, and an edit must update exactly one row through the query for its draft or
            // non-draft state. Any failed check rolls the save back.
            db.runInTransaction {
                if (endpoint == "/api/blood/profile") {
                    val current = dao.outstanding(row.owner, endpoint)
                    check(current == null || current.clientRequestId == id) {
                        "A donor registration is already saved. Retry it from the request queue."
                    }
                }
                val existing = dao.get(id)
                if (existing == null) {
                    dao.insert(row)
                } else {
                    check(existing.endpoint == endpoint) {
                        "This request is already saved with a different request type."
                    }
                    if (draft) {
                        check(
                            dao.replaceDraftPayload(id, payload, System.currentTimeMillis()) == 1,
                        ) { "Only an unsent draft can be edited." }
                    } else {
                        check(
                            dao.replacePayload(id, payload, System.currentTimeMillis()) == 1,
                        ) { "This request can no longer be edited before submission." }
                    }
                }
            }
        } catch (exception: Exception) {
            // Any failure of the local save is reported as one exception type.
            throw LocalRequestSaveException(exception)
        }
        // Drafts are never bound or scheduled. A non-draft unconnected row is bound to the current
        // owner once a token exists and, except for device records, a member is also stored.
        if (!draft) {
            val committed = dao.get(id)!!
            val prefs = MembershipStore.backend(context)
            // Bind an unconnected row to the signed-in owner once it can be sent.
            val donorBootstrap = committed.owner.endsWith("|unconnected") &&
                prefs.getString("token", "").orEmpty().isNotBlank() &&
                (endpoint == "/api/device/records" ||
                    prefs.getString("member", "").orEmpty().isNotBlank())
            if (donorBootstrap) {
                dao.bind(id, committed.owner, owner(context), ServerConfig.url(context))
            }
            scheduleWork(context)
        }
        // Reads the row again, so the returned value already shows the new owner and server URL
        // after a bind.
        dao.get(id)!!
    }

    // Saves the request as non-draft and tries one send at once. When no one is signed in, the
    // returned row stays PENDING_SYNC.
    suspend fun submit(
        kind: String,
        endpoint: String,
        body: JSONObject,
        id: String = UUID.randomUUID().toString(),
    ): QueuedRequest {
        val row = enqueue(kind, endpoint, body, id)
        syncOne(row.clientRequestId)
        return get(row.clientRequestId)!!
    }

    // A saved blood-request or donor form, sent with the member's consent; null once it has left the draft state.
    suspend fun customForm(id: String, draft: JSONObject): QueuedRequest? {
        // Only a row already saved and no longer DRAFT stops the submit. An id that get does not
        // return passes this check.
        if (get(id)?.let { it.status != "DRAFT" } == true) return null
        val patient = draft.has("patient")
        val body = JSONObject()
            .put("type", if (patient) "requester" else "donor")
            .put("consent", true)
            .put("payload", draft)
        return submit(if (patient) "Blood Request" else "Donor interest", "/api/device/records", body, id)
    }

    // Binds the row to the signed-in owner under the same conditions as enqueue. It then throws
    // IllegalStateException if the row still belongs to another owner, so dao.retry only resets
    // rows of the current owner. An unknown id returns early, and work is still scheduled and
    // synced afterwards.
    suspend fun retry(id: String) {
        withContext(Dispatchers.IO) {
            val row = dao.get(id) ?: return@withContext
            val prefs = MembershipStore.backend(context)
            val token = prefs.getString("token", "").orEmpty()
            val member = prefs.getString("member", "").orEmpty()
            if (
                row.owner.endsWith("|unconnected") && token.isNotBlank() &&
                (row.endpoint == "/api/device/records" || member.isNotBlank())
            ) {
                dao.bind(id, row.owner, owner(context), ServerConfig.url(context))
            }
            val refreshed = dao.get(id)!!
            check(refreshed.owner == owner(context)) { "Check failed." }
            dao.retry(id, System.currentTimeMillis())
        }
        scheduleWork(context)
        syncOne(id)
    }

    // Runs only with both a member and a token stored. It binds every unconnected donor work row
    // to the current owner and requeues only the rows whose bind changed exactly one row. Because
    // bind is given the expected old owner, a row that was already moved is skipped.
    suspend fun resumeAuthenticated() = withContext(Dispatchers.IO) {
        val current = owner(context)
        val prefs = MembershipStore.backend(context)
        if (!prefs.getString("member", "").isNullOrBlank() &&
            !prefs.getString("token", "").isNullOrBlank()
        ) {
            val server = ServerConfig.url(context)
            for (row in dao.unconnectedDonorWork()) {
                if (dao.bind(row.clientRequestId, row.owner, current, server) == 1) {
                    dao.retry(row.clientRequestId, System.currentTimeMillis())
                }
            }
        }
        // Requeue rows that failed only because no account was signed in.
        dao.list(current)
            .filter { it.status == "FAILED" && it.error == "Sign in to sync saved requests" }
            .forEach { dao.retry(it.clientRequestId, System.currentTimeMillis()) }
        // Schedules work even when nothing was rebound, so the rows requeued just above are picked
        // up.
        scheduleWork(context)
    }

    // Sends the current owner's ready rows one after another. The returned Boolean tells the
    // caller whether any row is still PENDING_SYNC or SYNCING, for example a transient failure
    // that went back into the queue.
    suspend fun drain(): Boolean = withContext(Dispatchers.IO) {
        dao.ready(owner(context), System.currentTimeMillis()).forEach {
            syncOne(it.clientRequestId)
        }
        dao.list(owner(context)).any {
            it.status == "PENDING_SYNC" || it.status == "SYNCING"
        }
    }

    // send can be replaced by the caller. A send happens only when the row exists, belongs to the
    // current owner, a token is stored, and a member is stored for every endpoint except device
    // records. Otherwise the method returns without changing the row.
    internal suspend fun syncOne(
        id: String,
        send: suspend (String, String, JSONObject, String) -> JSONObject =
            { url, path, body, token -> CareApi.request(url, path, body, token) },
    ) = withContext(Dispatchers.IO) {
        val row = dao.get(id) ?: return@withContext
        if (row.owner != owner(context)) return@withContext
        val prefs = MembershipStore.backend(context)
        val token = prefs.getString("token", "").orEmpty()
        if (token.isBlank()) return@withContext
        if (row.endpoint != "/api/device/records" &&
            prefs.getString("member", "").orEmpty().isBlank()
        ) return@withContext
        val now = System.currentTimeMillis()
        // claim gets the current time and that time plus 120000 ms (two minutes). A result of 0
        // means the row could not be claimed, so two callers never send the same row at once.
        if (dao.claim(id, now, now + 120_000L) == 0) return@withContext
        try {
            val response = send(row.serverUrl, row.endpoint, JSONObject(row.payload), token)
            // A donor profile counts as accepted only when registered is true; any other endpoint
            // needs a non-blank id. Any other response throws IllegalStateException, which carries
            // no HTTP status and so is retried as a transient failure.
            val accepted = if (row.endpoint == "/api/blood/profile") {
                response.optBoolean("registered")
            } else response.optString("id").isNotBlank()
            if (accepted) {
                dao.finish(id, "SYNCED", response.toString(), "", System.currentTimeMillis())
                // A successful donor registration caches the server response and marks the local
                // donor profile active. Server keys such as next_eligible and last_donation are
                // stored as nextEligible and lastDonation.
                if (row.owner == owner(context) && row.endpoint == "/api/blood/profile") {
                    OfflineCache(context).put(row.endpoint, response)
                    val donor = MembershipStore.donor(context)
                        .put("active", true)
                        .put("status", "Synced")
                        .put("donorId", response.optString("donorId"))
                        .put("nextEligible", response.optLong("next_eligible"))
                        .put("lastDonation", response.optLong("last_donation"))
                    MembershipStore.local(context).edit()
                        .putString("donor_profile", donor.toString()).commit()
                }
                // Only the active owner's donor history is updated.
                if (row.owner != owner(context)) return@withContext
                // For a walk-in donation, the history entry with this clientRequestId is rebuilt
                // from the server values, with the local values kept where the server sends none.
                // The status defaults to "Pending Verification". If no entry matches, the response
                // itself is appended as a new entry.
                if (row.endpoint == "/api/blood/walk-ins") {
                    val history = MembershipStore.donorHistory(context)
                    var replaced = false
                    val updated = JSONArray()
                    for (index in 0 until history.length()) {
                        val item = history.optJSONObject(index) ?: continue
                        if (item.optString("clientRequestId") == id) {
                            replaced = true
                            updated.put(
                                JSONObject(item.toString())
                                    .put("id", response.optString("id", item.optString("id")))
                                    .put("hospital_name", response.optString("hospital_name", item.optString("hospital_name")))
                                    .put("hospital_code", response.optString("hospital_code", item.optString("hospital_code")))
                                    .put("donationType", response.optString("donation_type", item.optString("donationType")))
                                    .put("occasion", response.optString("occasion", item.optString("occasion")))
                                    .put("status", response.optString("status", "Pending Verification"))
                                    .put("reference", response.optString("reference"))
                                    .put("created", response.optLong("created", item.optLong("created")))
                                    .put("sourceType", "Walk-in Donation"),
                            )
                        } else updated.put(item)
                    }
                    if (!replaced) {
                        updated.put(
                            JSONObject(response.toString())
                                .put("clientRequestId", id)
                                .put("sourceType", "Walk-in Donation")
                                .put("donationType", response.optString("donation_type")),
                        )
                    }
                    MembershipStore.saveDonorHistory(context, updated)
                }
            } else throw IllegalStateException("Server did not confirm receipt")
        } catch (cancelled: CancellationException) {
            // Return the claimed row to the queue before rethrowing.
            withContext(NonCancellable) {
                // NonCancellable lets this write run even though the coroutine is already
                // cancelled, so the claimed row goes back to PENDING_SYNC instead of staying
                // claimed.
                dao.finish(id, "PENDING_SYNC", "", "Waiting for connection", System.currentTimeMillis())
            }
            throw cancelled
        } catch (exception: Exception) {
            // Failures without an API status, and 2xx, 408, 429 and all statuses of 500 and above,
            // stay PENDING_SYNC; every other status becomes FAILED. For example, 503 gives
            // PENDING_SYNC with "Waiting for connection", and a 422 with a message gives FAILED
            // with that message cut to 180 characters.
            val status = (exception as? CareApiException)?.statusCode
            val transient = status == null || status in 200..299 ||
                status == 408 || status == 429 || status >= 500
            val detail = exception.message?.trim().orEmpty().take(180)
            val message = when (status) {
                401 -> "Your sign-in session expired. Sign in from Profile again to sync saved requests."
                403 -> "You do not have permission for this action."
                409 -> "Conflict: review the saved request before retrying"
                400, 404, 422 -> detail.ifBlank { "Request needs review. Your saved details are kept." }
                else -> "Waiting for connection"
            }
            dao.finish(id, if (transient) "PENDING_SYNC" else "FAILED", "", message, System.currentTimeMillis())
            // Clears the session only if the token is unchanged since the request was sent, so a
            // newer sign-in made during the call is kept.
            if (status == 401 && row.owner == owner(context) &&
                prefs.getString("token", "") == token
            ) AccountRepository(context).clearSession()
        }
    }

    companion object {
        /**
         * Builds the owner key. A stored member wins over a device id: member "7" on server S
         * gives "S|member:7", device "d1" without a member gives "S|device:d1", and neither gives
         * "S|unconnected".
         */
        fun owner(context: Context): String {
            val prefs = MembershipStore.backend(context)
            val server = ServerConfig.url(context).trimEnd(*charArrayOf())
            val member = prefs.getString("member", "").orEmpty()
            val device = prefs.getString("deviceId", "").orEmpty()
            val identity = when {
                member.isNotBlank() -> "member:$member"
                device.isBlank() -> "unconnected"
                else -> "device:$device"
            }
            return "$server|$identity"
        }

        /**
         * Starts a 15-minute periodic job and a one-time sync job. Both use KEEP, so calling this
         * often does not stack jobs while one with the same name is still queued. The one-time job
         * retries with exponential backoff starting at 30 seconds.
         */
        fun schedule(context: Context) {
            val manager = WorkManager.getInstance(context)
            manager.enqueueUniquePeriodicWork(
                "request-queue-repair",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<RequestSyncWorker>(15, TimeUnit.MINUTES).build(),
            )
            // The network constraint is added only for servers outside the loopback address, so a
            // local server is reached without connectivity.
            val loopback = ServerConfig.url(context).startsWith("http://127.0.0.1")
            manager.enqueueUniqueWork(
                "request-queue-sync",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<RequestSyncWorker>()
                    .setConstraints(
                        Constraints.Builder()
                            // A loopback server needs no network connection.
                            .apply {
                                if (!loopback) setRequiredNetworkType(NetworkType.CONNECTED)
                            }.build(),
                    )
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build(),
            )
        }
    }
}
