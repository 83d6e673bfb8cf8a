package com.example.onehealth.ui

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Collects a cancellation reason from the UI and merges it into a cancel
 * payload that has none. Requests are handled one at a time.
 */
object CancellationReasonBroker {
    class Pending(val answer: CompletableDeferred<String>)

    private val mutex = Mutex()
    val pending = MutableStateFlow<Pending?>(null)

    /**
     * For cancel payloads with a blank reason, publishes a [Pending] request and
     * waits up to two minutes for the answer, which becomes the reason (and the
     * note, if that is blank too). Other payloads are returned as they are.
     */
    suspend fun prepare(path: String, data: JSONObject?): JSONObject? {
        /**
         * The query string is ignored.
         */
        val isCancel = path.substringBefore('?').endsWith("/cancel")
            || data?.optString("status") == "Cancelled"
        if (!isCancel || data == null || data.optString("reason").isNotBlank()) return data
        /**
         * One request at a time: a second cancel waits here until the first is answered or times
         * out.
         */
        mutex.withLock {
            val entry = Pending(CompletableDeferred())
            pending.value = entry
            return try {
                // After two minutes this throws TimeoutCancellationException to the caller.
                val reason = withTimeout(120_000) { entry.answer.await() }
                // Copies via toString so the caller's object stays unchanged.
                JSONObject(data.toString())
                    .put("reason", reason)
                    .apply { if (optString("note").isBlank()) put("note", reason) }
            } finally {
                // Clears only this request's entry.
                if (pending.value === entry) pending.value = null
            }
        }
    }
}
