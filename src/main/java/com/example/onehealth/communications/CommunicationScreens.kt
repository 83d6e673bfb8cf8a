/*
 * Shows the member's message threads, one thread's messages and an incoming-call dialog, all built
 * from the JSONObjects that CommunicationRepository returns. CommunicationsPanel polls threads and
 * incoming calls every 3 seconds, and openId decides whether it lists the threads or hands one to
 * ThreadView. ThreadView polls that thread's messages every 2 seconds, adds only newer ones, and
 * sends text or the saved location through the same repository. Voice and video calls and accepted
 * incoming calls go through the panel's call helper, which keeps the returned call object for the
 * on-call line.
 */
package com.example.onehealth.communications

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.communications.ComposableSingletonsCommunicationScreensKt as Labels
import com.example.onehealth.core.i18n.LocalLanguage
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.location.LocationRepository
import com.example.onehealth.core.network.userText
import com.example.onehealth.ui.OneHealthMessageDialog
import com.example.onehealth.ui.SectionCard
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

val CommsTeal = Brand.teal
val CommsMuted = Color(0xFF66707A)

/** The English text, or the Myanmar one when the app is in Myanmar. */
@Composable
fun bi(en: String, my: String): String = if (LocalLanguage.current == "my") my else en

/**
 * A missing "items" array gives an empty list, and entries that are not objects are dropped. For
 * example, {"items":[{"id":"a"},5]} yields one object.
 */
private fun items(data: JSONObject): List<JSONObject> =
    (data.optJSONArray("items") ?: JSONArray()).let { array -> (0 until array.length()).mapNotNull(array::optJSONObject) }

/**
 * The member's conversations with the teams handling their requests: the threads, one thread's
 * messages (text and shared location) with voice and video calls, and the incoming-call prompt.
 * The threads and incoming calls are polled while the panel is shown.
 */
@Composable
fun CommunicationsPanel() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { CommunicationRepository(context) }
    var threads by remember { mutableStateOf(listOf<JSONObject>()) }
    // An empty id means no thread is open.
    var openId by remember { mutableStateOf("") }
    var incoming by remember { mutableStateOf<JSONObject?>(null) }
    var activeCall by remember { mutableStateOf<JSONObject?>(null) }
    var message by remember { mutableStateOf("") }
    // The loop is keyed on the remembered repository, so it starts once and is cancelled when the
    // panel leaves composition. A successful poll clears message, which also removes an error left
    // by an earlier call attempt.
    LaunchedEffect(repository) {
        while (true) {
            try {
                threads = items(repository.threads())
                incoming = items(repository.incoming()).firstOrNull()
                message = ""
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                message = error.userText()
            }
            delay(3_000)
        }
    }
    // The request runs in the composition's scope. Its result replaces activeCall, and a failure
    // becomes the message line.
    fun call(start: suspend () -> JSONObject) {
        scope.launch {
            try { activeCall = start() } catch (cancelled: CancellationException) { throw cancelled } catch (error: Exception) { message = error.userText() }
        }
    }
    // The open thread is looked up again in each poll's list, so if the server stops listing it,
    // the panel falls back to the thread list.
    val thread = threads.firstOrNull { it.optString("id") == openId }
    SectionCard(bi("Messages", "မက်ဆေ့ချ်များ")) {
        if (thread != null) {
            ThreadView(repository, thread, onClose = { openId = "" }, onCall = { media -> call { repository.startCall(openId, media) } })
        } else {
            // The empty text is held back while an error is shown, so a failed first poll shows
            // only the error.
            if (threads.isEmpty() && message.isBlank()) UiText(bi("No conversations yet.", "စကားဝိုင်း မရှိသေးပါ။"), color = CommsMuted, translate = false)
            threads.forEach { item ->
                TextButton({ openId = item.optString("id") }, Modifier.fillMaxWidth()) {
                    Column(Modifier.weight(1f)) {
                        UiText(item.optString("title"), color = Brand.ink, fontWeight = FontWeight.SemiBold, translate = false)
                        UiText(item.optString("lastMessage"), color = CommsMuted, fontSize = 12.sp, maxLines = 1, translate = false)
                    }
                }
            }
        }
        // The call line shows whether or not a thread is open. Close only clears activeCall here
        // and makes no repository request.
        activeCall?.let { current ->
            UiText(
                bi("On call", "ဖုန်းပြောနေသည်") + " · " + current.optString("media") + " · " + current.optString("status"),
                color = CommsTeal, translate = false,
            )
            OutlinedButton({ activeCall = null }, content = Labels.closeLabel)
        }
        if (message.isNotBlank()) UiText(message, color = CommsMuted)
    }
    // onDismissRequest does nothing, so the dialog stays until Accept or Decline is tapped. The
    // next poll sets incoming again from whatever the server lists.
    incoming?.let { ringing ->
        OneHealthMessageDialog(
            onDismissRequest = {},
            icon = if (ringing.optString("media") == "video") Labels.videoCallIcon else Labels.voiceCallIcon,
            title = { UiText(bi("Incoming call", "အဝင်ဖုန်း"), fontWeight = FontWeight.Bold, translate = false) },
            text = { UiText(ringing.optString("fromName").ifBlank { ringing.optString("threadTitle") }, translate = false) },
            confirmButton = {
                Button({
                    // The dialog is cleared before the request so it closes at once. A failed
                    // accept shows up through call's message.
                    incoming = null
                    call { repository.respond(ringing.optString("id"), true) }
                }, content = Labels.acceptLabel)
            },
            dismissButton = {
                TextButton({
                    incoming = null
                    // The decline result is ignored, and any failure is swallowed by runCatching.
                    scope.launch { runCatching { repository.respond(ringing.optString("id"), false) } }
                }, content = Labels.declineLabel)
            },
        )
    }
}

@Composable
private fun ThreadView(repository: CommunicationRepository, thread: JSONObject, onClose: () -> Unit, onCall: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val id = thread.optString("id")
    // All per-thread state is keyed on the id, so opening another thread starts with no messages,
    // an empty draft, no error and a new mutex.
    var messages by remember(id) { mutableStateOf(listOf<JSONObject>()) }
    var text by remember(id) { mutableStateOf("") }
    var error by remember(id) { mutableStateOf("") }
    val archived = thread.optString("status") == "ARCHIVED"
    // The mutex keeps the poll and a send from both reading the same newest time and adding the
    // same messages twice.
    val loading = remember(id) { Mutex() }
    // New messages are fetched after the newest one shown.
    suspend fun load() {
        loading.withLock {
            // With no messages, after is 0, so the first load asks from the start. With messages
            // created at 100 and 250, it asks after 250.
            val after = messages.maxOfOrNull { it.optLong("created") } ?: 0L
            messages = messages + items(repository.messages(id, after))
        }
    }
    LaunchedEffect(id) {
        while (true) {
            try { load(); error = "" } catch (cancelled: CancellationException) { throw cancelled } catch (failure: Exception) { error = failure.userText() }
            delay(2_000)
        }
    }
    // The request's response is ignored. The load that follows shows the new message without
    // waiting for the next poll.
    fun send(request: suspend () -> JSONObject) {
        scope.launch {
            try { request(); load(); error = "" } catch (cancelled: CancellationException) { throw cancelled } catch (failure: Exception) { error = failure.userText() }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClose, content = Labels.backIcon)
        UiText(thread.optString("title"), Modifier.weight(1f), color = Brand.ink, fontWeight = FontWeight.Bold, translate = false)
        // Archived threads get no call buttons and, further down, no composer.
        if (!archived) {
            IconButton({ onCall("voice") }, content = Labels.voiceCallIcon)
            IconButton({ onCall("video") }, content = Labels.videoCallIcon)
        }
    }
    messages.forEach { item ->
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            UiText(item.optString("senderName"), color = CommsMuted, fontSize = 11.sp, translate = false)
            if (item.optString("kind") == "LOCATION") {
                Row(verticalAlignment = Alignment.CenterVertically) { Labels.locationIcon(); Labels.sharedLocationTitle() }
                UiText(item.optString("label"), translate = false)
                OutlinedButton({
                    // The pair appears both as the geo point and as the q query, so map apps place
                    // a pin there. For example, lat 16.8 and lng 96.15 give
                    // "geo:16.8,96.15?q=16.8,96.15".
                    val geo = "geo:${item.optDouble("lat")},${item.optDouble("lng")}?q=${item.optDouble("lat")},${item.optDouble("lng")}"
                    // runCatching keeps a missing map app from crashing the screen. NEW_TASK
                    // allows starting the activity from a non-activity context.
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(geo)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }, content = Labels.openMapContent)
            } else UiText(item.optString("text"), color = Brand.ink, translate = false)
        }
    }
    // When not archived, the composer is shown, and LocationRepository is read on every
    // recomposition. hasCoordinates means both coordinates are non-null. The label sent is the
    // address, or the township when the address is blank.
    if (archived) Labels.archivedNotice() else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Input is cut to 2000 characters, so a longer paste is truncated.
            OutlinedTextField(text, { text = it.take(2000) }, Modifier.weight(1f), label = { UiText(bi("Message", "မက်ဆေ့ချ်"), translate = false) })
            // Blank or whitespace-only text is not sent. The field is cleared before the request
            // runs.
            IconButton({ val body = text.trim(); if (body.isNotEmpty()) { text = ""; send { repository.sendText(id, body) } } }, content = Labels.sendIcon)
        }
        // The saved home location, when it has coordinates, can be shared into the thread.
        LocationRepository(context).saved()?.takeIf { it.hasCoordinates }?.let { place ->
            TextButton({ send { repository.sendLocation(id, place.latitude!!, place.longitude!!, place.address.ifBlank { place.township }) } }) {
                UiText(bi("Share my location", "ကျွန်ုပ်၏တည်နေရာ မျှဝေမည်"), translate = false)
            }
        }
    }
    if (error.isNotBlank()) UiText(error, color = CommsMuted)
}
