/*
 * Runs an offline message mesh over Nearby Connections: start advertises and discovers under one
 * service id, discovery triggers connection requests, and the lifecycle callback accepts endpoints
 * and records them as peers. Incoming byte and file payloads become MeshMessage entries that are
 * stored newest first, shown through Compose state and relayed to the other peers with one more
 * hop. The seen id set stops duplicates and relay loops, and startGeneration lets late async
 * callbacks from an earlier start or stop ignore themselves. History is saved as JSON in shared
 * preferences and loaded at construction. stop drops all connection state but keeps the stored
 * messages.
 */
package com.example.onehealth.emergency

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The list depends only on the device SDK level; for example, API 32 gets fine location plus the
 * three Bluetooth permissions. The microphone, for the voice note, is asked for on every level.
 */
internal fun disasterMeshPermissions(): Array<String> {
    val permissions = mutableListOf<String>()
    if (Build.VERSION.SDK_INT <= 32) permissions += Manifest.permission.ACCESS_FINE_LOCATION
    if (Build.VERSION.SDK_INT >= 31) {
        permissions += Manifest.permission.BLUETOOTH_ADVERTISE
        permissions += Manifest.permission.BLUETOOTH_CONNECT
        permissions += Manifest.permission.BLUETOOTH_SCAN
    }
    if (Build.VERSION.SDK_INT >= 33) permissions += Manifest.permission.NEARBY_WIFI_DEVICES
    // This entry is added by its string name rather than a Manifest constant.
    if (Build.VERSION.SDK_INT >= 37) permissions += "android.permission.ACCESS_LOCAL_NETWORK"
    permissions += Manifest.permission.RECORD_AUDIO
    return permissions.distinct().toTypedArray()
}

class DisasterMeshManager(context: Context) {
    private val app = context.applicationContext
    private val client: ConnectionsClient = Nearby.getConnectionsClient(app)
    private val prefs = app.getSharedPreferences(STORE, Context.MODE_PRIVATE)
    /**
     * Display names of endpoints whose connection is in progress; onConnectionResult copies the
     * name into peers on success.
     */
    private val pendingNames = mutableMapOf<String, String>()
    /**
     * Endpoints with an open request or accepted connection; connectTo uses the set's add result
     * to avoid a second request.
     */
    private val connecting = mutableSetOf<String>()
    /**
     * Raw advertised names, still holding the "|oh:" id suffix that shouldInitiate needs.
     */
    private val discoveredNames = mutableMapOf<String, String>()
    /**
     * Requests made per endpoint; retryConnection stops at 4, and success, loss or stop resets the
     * count.
     */
    private val connectionAttempts = mutableMapOf<String, Int>()
    /**
     * Retries run on the main looper, the same thread the Nearby callbacks are delivered on.
     */
    private val retryHandler = Handler(Looper.getMainLooper())
    /**
     * Raised by every start and stop; async listeners capture it and do nothing if it changed
     * meanwhile.
     */
    private var startGeneration = 0
    /**
     * Generated once and saved, so the id advertised after "|oh:" stays the same across launches.
     */
    private val deviceId = prefs.getString("deviceId", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).apply() }
    /**
     * Ids already stored or sent here; a repeat of any of them is dropped on arrival.
     */
    private val seen = linkedSetOf<String>()
    /**
     * File payloads held by payload id until their transfer reaches a final status.
     */
    private val incomingFiles = mutableMapOf<Long, Payload>()
    /**
     * Voice metadata and its source endpoint, keyed by the file payload id it announces.
     */
    private val incomingVoiceMeta = mutableMapOf<Long, Pair<MeshMessage, String>>()
    private var localDeviceName = "OneHealth"

    /**
     * Connected endpoint ids mapped to display names, observable by Compose.
     */
    val peers = mutableStateMapOf<String, String>()
    /**
     * Newest message at index 0.
     */
    val messages = mutableStateListOf<MeshMessage>()
    var active by mutableStateOf(false)
        private set
    var status by mutableStateOf("Offline mesh is stopped")
        private set

    /**
     * For example "Medic|oh:abc" gives "Medic"; a name without the suffix is returned whole.
     */
    private fun displayName(name: String) = name.substringBefore("|oh:")

    private val connectionCallback = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            // While stopped, incoming requests are refused outright.
            if (!active) { client.rejectConnection(endpointId); return }
            connecting += endpointId
            pendingNames[endpointId] = displayName(info.endpointName)
            // Accepting registers payloadCallback as this endpoint's receiver; the connection
            // completes only when both sides accept.
            client.acceptConnection(endpointId, payloadCallback)
                .addOnFailureListener { status = "Could not accept nearby device: ${it.message.orEmpty()}" }
        }

        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            connecting -= endpointId
            if (result.status.statusCode == ConnectionsStatusCodes.STATUS_OK) {
                // Falls back to a generic name if no pending name was recorded.
                peers[endpointId] = pendingNames[endpointId] ?: "OneHealth device"
                connectionAttempts.remove(endpointId)
                status = "Connected to ${peers.size} nearby device(s)"
                // A new peer is sent the recent history so it catches up on messages it missed.
                flushTo(endpointId)
            } else {
                pendingNames.remove(endpointId)
                status = "Nearby connection was not completed"
                // Retries are limited by connectionAttempts, so repeated failures eventually stop.
                retryConnection(endpointId)
            }
        }

        override fun onDisconnected(endpointId: String) {
            peers.remove(endpointId)
            pendingNames.remove(endpointId)
            connecting -= endpointId
            status = if (active) "Searching · ${peers.size} connected" else "Offline mesh is stopped"
        }
    }

    private val discoveryCallback = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            if (!active) return
            // Stored with the id suffix so connectTo can decide which side initiates.
            discoveredNames[endpointId] = info.endpointName
            connectTo(endpointId)
        }

        override fun onEndpointLost(endpointId: String) {
            // An endpoint that is still a connected peer keeps its name entry.
            if (!peers.containsKey(endpointId)) pendingNames.remove(endpointId)
            connecting -= endpointId
            discoveredNames.remove(endpointId)
            connectionAttempts.remove(endpointId)
        }
    }

    private val payloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            when (payload.type) {
                Payload.Type.BYTES -> handleBytes(endpointId, payload.asBytes())
                // A file payload may still be arriving here; it is handled once
                // onPayloadTransferUpdate reports a final status.
                Payload.Type.FILE -> incomingFiles[payload.id] = payload
                else -> payload.close()
            }
        }

        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {
            // Only SUCCESS, FAILURE and CANCELED continue; progress updates return at once.
            if (update.status != PayloadTransferUpdate.Status.SUCCESS && update.status != PayloadTransferUpdate.Status.FAILURE && update.status != PayloadTransferUpdate.Status.CANCELED) return
            // Updates for payloads not held here, such as byte payloads or outgoing files, stop at
            // this point.
            val payload = incomingFiles.remove(update.payloadId) ?: return
            // The metadata is removed even on failure, so a failed transfer leaves no entry
            // behind.
            val meta = incomingVoiceMeta.remove(update.payloadId)
            if (update.status == PayloadTransferUpdate.Status.SUCCESS && meta != null) runCatching {
                // A blank name becomes "voice-<id>.m4a", and any character outside letters,
                // digits, dot, underscore and dash turns into "_", so "note 1.m4a" is saved as
                // "note_1.m4a".
                val safeName = meta.first.voiceFileName.ifBlank { "voice-${meta.first.id}.m4a" }
                    .replace(Regex("[^A-Za-z0-9._-]"), "_")
                val dir = File(app.filesDir, "mesh_voice").apply { mkdirs() }
                // A file with the same name is overwritten.
                val target = File(dir, safeName)
                val sourceFile = payload.asFile()
                // A content URI is read through the content resolver when present; otherwise the
                // payload's java File is copied.
                val sourceUri = sourceFile?.asUri()
                if (sourceUri != null) app.contentResolver.openInputStream(sourceUri)?.use { input ->
                    target.outputStream().use { input.copyTo(it) }
                } ?: error("Unable to read received voice note")
                else sourceFile?.asJavaFile()?.copyTo(target, true) ?: error("Received voice file is unavailable")
                // The copy is stored as VOICE with this device's path, so acceptVoice can relay
                // the file onward.
                acceptVoice(meta.first.copy(type = "VOICE", voicePath = target.absolutePath), meta.second)
            }.onFailure { status = "Voice note receive failed: ${it.message.orEmpty()}" }
            // The payload is closed in every final case, copied or not.
            payload.close()
        }
    }

    /**
     * Loading first fills seen, so packets matching stored messages are dropped from the first one
     * received.
     */
    init { loadHistory() }

    // Only the side with the smaller device id requests the connection, so two peers don't both initiate.
    private fun shouldInitiate(name: String): Boolean {
        // The id after "|oh:", or empty when the name has none; an empty id means this side always
        // initiates.
        val remote = name.substringAfter("|oh:", "")
        return remote.isBlank() || deviceId < remote
    }

    private fun connectTo(endpointId: String) {
        val name = discoveredNames[endpointId] ?: return
        // connecting.add returns false when a request for this endpoint is already open, which
        // ends the call.
        if (!active || peers.containsKey(endpointId) || !shouldInitiate(name) || !connecting.add(endpointId)) return
        // Captured so a failure arriving after a stop or restart is ignored.
        val generation = startGeneration
        pendingNames[endpointId] = displayName(name)
        // Counts this attempt, for example 1 on the first request.
        connectionAttempts[endpointId] = (connectionAttempts[endpointId] ?: 0) + 1
        // The local name carries this device's id after "|oh:", so the remote side can strip it
        // for display and compare ids.
        client.requestConnection("$localDeviceName|oh:$deviceId", endpointId, connectionCallback)
            .addOnFailureListener {
                if (generation != startGeneration) return@addOnFailureListener
                connecting -= endpointId
                status = "Nearby connection failed: ${it.message.orEmpty()}"
                retryConnection(endpointId)
            }
    }

    private fun retryConnection(endpointId: String) {
        if (!active || (connectionAttempts[endpointId] ?: 0) >= 4) return
        val generation = startGeneration
        // The delay is 2 s times the attempts so far, e.g. 2 s after the first and 6 s after the
        // third; a generation change cancels a queued retry.
        retryHandler.postDelayed({
            if (generation == startGeneration) connectTo(endpointId)
        }, 2_000L * (connectionAttempts[endpointId] ?: 1))
    }

    fun start(deviceName: String) {
        if (active) return
        // Trimmed and cut to 24 characters; a blank name becomes "OneHealth".
        localDeviceName = deviceName.trim().take(24).ifBlank { "OneHealth" }
        active = true
        // Starts a new generation that the completion listener below checks against.
        val generation = ++startGeneration
        status = "Starting offline emergency network…"
        // P2P_CLUSTER lets each device connect to several others at once.
        val strategy = Strategy.P2P_CLUSTER
        // A synchronous throw from either start call is handled like an async failure.
        try {
            val advertising = client.startAdvertising("$localDeviceName|oh:$deviceId", SERVICE_ID, connectionCallback, AdvertisingOptions.Builder().setStrategy(strategy).build())
            val discovery = client.startDiscovery(SERVICE_ID, discoveryCallback, DiscoveryOptions.Builder().setStrategy(strategy).build())
            // whenAll completes after both tasks finish; the listener does nothing if a stop or
            // restart came first.
            Tasks.whenAll(advertising, discovery).addOnCompleteListener { task ->
                if (generation != startGeneration || !active) return@addOnCompleteListener
                if (task.isSuccessful) status = if (peers.isEmpty()) "Broadcasting & searching for nearby OneHealth devices" else "Connected to ${peers.size} nearby device(s)"
                else {
                    // The advertising error is preferred, then discovery's, then the combined
                    // task's.
                    val error = advertising.exception ?: discovery.exception ?: task.exception
                    // stop runs first because it sets its own status, which this line then
                    // replaces.
                    stop(); status = "Discovery failed: ${error?.message.orEmpty()}"
                }
            }
        } catch (error: Exception) { stop(); status = "Discovery failed: ${error.message.orEmpty()}" }
    }

    fun stop() {
        // Invalidates every captured generation, so pending failure listeners and retries do
        // nothing.
        startGeneration++
        active = false
        client.stopAdvertising(); client.stopDiscovery(); client.stopAllEndpoints()
        // Messages and seen ids are kept; only connection state is cleared.
        peers.clear(); pendingNames.clear(); connecting.clear(); discoveredNames.clear(); connectionAttempts.clear()
        // A null token removes every posted retry.
        retryHandler.removeCallbacksAndMessages(null)
        status = "Offline mesh is stopped"
    }

    fun sendText(sender: String, text: String, lat: Double? = null, lng: Double? = null): MeshMessage {
        // Text is trimmed here; signal and SOS text are sent as given.
        return sendLocal(MeshMessage(type = "TEXT", sender = sender, text = text.trim(), lat = lat, lng = lng))
    }

    fun sendSignal(sender: String, signal: String, lat: Double? = null, lng: Double? = null): MeshMessage {
        return sendLocal(MeshMessage(type = "SIGNAL", sender = sender, text = signal, lat = lat, lng = lng))
    }

    fun sendSos(sender: String, text: String, lat: Double? = null, lng: Double? = null): MeshMessage {
        return sendLocal(MeshMessage(type = "SOS", sender = sender, text = text, lat = lat, lng = lng))
    }

    fun sendVoice(sender: String, file: File): MeshMessage {
        val message = MeshMessage(type = "VOICE", sender = sender, text = "Voice note", voiceFileName = file.name, voicePath = file.absolutePath)
        // The local copy keeps its file path, so flushTo can later resend the file to new peers.
        if (seen.add(message.id)) { messages.add(0, message); persist() }; sendVoiceTo(peers.keys.toList(), message); return message
    }

    /**
     * Clearing seen too means earlier ids are accepted again if a peer relays them.
     */
    fun clearHistory() { messages.clear(); seen.clear(); prefs.edit().remove("messages").apply() }

    private fun sendLocal(message: MeshMessage): MeshMessage {
        if (seen.add(message.id)) { messages.add(0, message); persist() }
        // A snapshot of the peer keys is sent to.
        broadcast(message, peers.keys.toList()); return message
    }

    private fun handleBytes(endpointId: String, bytes: ByteArray?) {
        if (bytes == null) return
        runCatching {
            // The sender's path means nothing on this device, so it is cleared.
            val message = MeshMessage.fromJson(JSONObject(String(bytes, Charsets.UTF_8))).copy(voicePath = "")
            // An expired packet is dropped without storing or relaying.
            if (message.expiresAt < System.currentTimeMillis()) return
            // Metadata with a payload id is held until its file finishes; everything else is
            // accepted at once.
            if (message.type == "VOICE_META" && message.voicePayloadId != 0L) incomingVoiceMeta[message.voicePayloadId] = message to endpointId
            else acceptMessage(message, endpointId)
        }.onFailure { status = "Ignored an invalid nearby packet" }
    }

    private fun acceptMessage(message: MeshMessage, source: String) {
        // An id seen before ends here, which stops relay loops.
        if (!seen.add(message.id)) return
        messages.add(0, message); trimAndPersist()
        // With the defaults, hops 0 is relayed as hops 1; a packet at hops 6 is stored but not
        // relayed.
        if (message.hops < message.maxHops) {
            // The peer that sent the message is left out.
            val targets = peers.keys.filterNot { it == source }
            if (targets.isNotEmpty()) broadcast(message.copy(hops = message.hops + 1), targets)
        }
    }

    /**
     * Same dedup and hop rules as acceptMessage, but the relay sends the file.
     */
    private fun acceptVoice(message: MeshMessage, source: String) {
        if (!seen.add(message.id)) return
        messages.add(0, message); trimAndPersist()
        if (message.hops < message.maxHops) {
            val targets = peers.keys.filterNot { it == source }
            if (targets.isNotEmpty()) sendVoiceTo(targets, message.copy(hops = message.hops + 1))
        }
    }

    private fun broadcast(message: MeshMessage, endpoints: List<String>) {
        if (endpoints.isEmpty()) return
        // The local path is removed before sending.
        val bytes = message.copy(voicePath = "").toJson().toString().toByteArray(Charsets.UTF_8)
        // A packet over 30,000 bytes is not sent, and only the status reports it.
        if (bytes.size > 30_000) { status = "Message is too large for an offline text packet"; return }
        client.sendPayload(endpoints, Payload.fromBytes(bytes)).addOnFailureListener { status = "Nearby send failed: ${it.message.orEmpty()}" }
    }

    private fun sendVoiceTo(endpoints: List<String>, message: MeshMessage) {
        if (endpoints.isEmpty()) return
        val file = File(message.voicePath)
        // Nothing is sent when the local file is missing or empty.
        if (!file.exists() || file.length() == 0L) return
        runCatching {
            val payload = Payload.fromFile(file)
            payload.setFileName(message.voiceFileName.ifBlank { file.name })
            // The metadata carries the file payload's id so the receiver can pair them when the
            // file completes.
            val meta = message.copy(type = "VOICE_META", voicePayloadId = payload.id, voiceFileName = file.name, voicePath = "")
            val bytes = meta.toJson().toString().toByteArray(Charsets.UTF_8)
            // The metadata goes out before the file, so the receiver can hold it by payload id.
            client.sendPayload(endpoints, Payload.fromBytes(bytes))
            client.sendPayload(endpoints, payload)
        }.onFailure { status = "Voice note send failed: ${it.message.orEmpty()}" }
    }

    private fun flushTo(endpointId: String) {
        // Up to 50 of the newest unexpired messages, reversed so the oldest goes first; a VOICE
        // with a path is sent as a file, anything else as bytes, and only while under maxHops.
        messages.filter { it.expiresAt >= System.currentTimeMillis() }.take(MAX_QUEUE).reversed().forEach { message ->
            if (message.type == "VOICE" && message.voicePath.isNotBlank()) {
                if (message.hops < message.maxHops) sendVoiceTo(listOf(endpointId), message.copy(hops = message.hops + 1))
            } else if (message.hops < message.maxHops) broadcast(message.copy(hops = message.hops + 1), listOf(endpointId))
        }
    }

    private fun loadHistory() {
        // A missing or malformed store yields an empty history.
        val array = runCatching { JSONArray(prefs.getString("messages", "[]")) }.getOrElse { JSONArray() }
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val message = runCatching { MeshMessage.fromJson(obj) }.getOrNull() ?: continue
            // Expired entries are skipped; the saved newest-first order is kept.
            if (message.expiresAt >= System.currentTimeMillis()) { messages += message; seen += message.id }
        }
    }

    private fun trimAndPersist() {
        // Removes the oldest messages from the end until at most 200 remain.
        while (messages.size > MAX_HISTORY) messages.removeAt(messages.lastIndex)
        persist()
    }

    private fun persist() {
        // Saved newest first, at most 200 entries.
        val array = JSONArray(); messages.take(MAX_HISTORY).forEach { array.put(it.toJson()) }
        prefs.edit().putString("messages", array.toString()).apply()
    }

    companion object {
        /**
         * Devices find each other only when both use this same service id.
         */
        private const val SERVICE_ID = "com.example.onehealth.disaster.mesh.v1"
        private const val STORE = "onehealth_disaster_mesh"
        /**
         * The number of messages flushTo sends to a new peer.
         */
        private const val MAX_QUEUE = 50
        /**
         * The most messages kept in memory and saved.
         */
        private const val MAX_HISTORY = 200
    }
}

/**
 * One offline packet: a TEXT, SIGNAL, SOS or VOICE note (VOICE_META announces the voice file that follows under
 * voicePayloadId). Relays add a hop up to maxHops; a packet past expiresAt is dropped. voicePath is this device's
 * own copy of the voice file.
 */
data class MeshMessage(
    val id: String = UUID.randomUUID().toString(),
    val type: String,
    val sender: String,
    val text: String,
    val lat: Double? = null,
    val lng: Double? = null,
    val voiceFileName: String = "",
    val voicePath: String = "",
    val voicePayloadId: Long = 0L,
    val expiresAt: Long = System.currentTimeMillis() + TTL_MS,
    val hops: Int = 0,
    val maxHops: Int = MAX_HOPS,
) {
    /**
     * In org.json a null coordinate leaves its key out, and fromJson's isNull check reads a
     * missing key back as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("type", type).put("sender", sender).put("text", text)
        .put("lat", lat).put("lng", lng)
        .put("voiceFileName", voiceFileName).put("voicePath", voicePath).put("voicePayloadId", voicePayloadId)
        .put("expiresAt", expiresAt).put("hops", hops).put("maxHops", maxHops)

    /**
     * fromJson also throws without expiresAt; other missing fields become empty strings or 0, and
     * maxHops falls back to 6.
     */
    companion object {
        // 24 hours.
        private const val TTL_MS = 24 * 60 * 60 * 1000L
        private const val MAX_HOPS = 6

        /** A packet without an id or type is invalid and throws. */
        fun fromJson(json: JSONObject) = MeshMessage(
            id = json.getString("id"),
            type = json.getString("type"),
            sender = json.optString("sender"),
            text = json.optString("text"),
            lat = if (json.isNull("lat")) null else json.getDouble("lat"),
            lng = if (json.isNull("lng")) null else json.getDouble("lng"),
            voiceFileName = json.optString("voiceFileName"),
            voicePath = json.optString("voicePath"),
            voicePayloadId = json.optLong("voicePayloadId"),
            expiresAt = json.getLong("expiresAt"),
            hops = json.optInt("hops"),
            maxHops = json.optInt("maxHops", MAX_HOPS),
        )
    }
}
