/*
 * Shows the notification feed and runs two app-wide watchers that raise alert dialogs with sound.
 * NotificationsScreen starts from repo.cached() and replaces it with repo.feed(); if the fetch
 * fails it keeps the last list and shows the error. NotificationAlertWatcher polls the feed every
 * 45 seconds, picks the first unseen urgent item, stores its id in SharedPreferences and shows it
 * in a dialog with a sound chosen from its category. EmergencyTeamRequestWatcher reads one pending
 * request from "pending_" keys in another preferences file, re-reads them whenever those keys
 * change, drops requests older than five days, and clears the keys on every dialog action. The
 * private helpers use the Burmese fields when the language is "my" and fall back to the English
 * ones.
 */
package com.example.onehealth.notifications

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.LocalLanguage
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.ui.OneHealthMessageDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing category becomes "General". Only the two earthquake categories have Burmese labels;
 * any other value is returned unchanged, even in Burmese.
 */
private fun notificationCategory(n: JSONObject, language: String): String {
    val base = n.optString("category", "General")
    if (language != "my") return base
    return when (base) {
        "Earthquake Alert" -> "ငလျင် သတိပေးချက်"
        "Earthquake Test" -> "ငလျင် စမ်းသပ်သတိပေးချက်"
        else -> base
    }
}

/**
 * optString returns "" for a missing key, so ifBlank falls back to the English title both when
 * titleMm is absent and when it is blank.
 */
private fun notificationTitle(n: JSONObject, language: String): String =
    if (language == "my") n.optString("titleMm").ifBlank { n.optString("title") } else n.optString("title")

private fun notificationMessage(n: JSONObject, language: String): String =
    if (language == "my") n.optString("messageMm").ifBlank { n.optString("message") } else n.optString("message")

/**
 * The value is epoch milliseconds. A zero or negative value returns "", which makes the card skip
 * its time line; a missing "created" reads as 0 and ends up here.
 */
private fun notificationTime(value: Long, language: String): String {
    if (value <= 0L) return ""
    return if (language == "my") {
        SimpleDateFormat("dd MMM yyyy · HH:mm", Locale("my", "MM"))
    } else {
        SimpleDateFormat("dd MMM yyyy · HH:mm", Locale.ENGLISH)
    }.apply {
        // The time is always shown in Asia/Yangon time, whatever the device's own zone is.
        timeZone = TimeZone.getTimeZone("Asia/Yangon")
    }.format(Date(value))
}

@Composable
fun NotificationsScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val repo = remember { NotificationRepository(context) }
    val language = LocalLanguage.current
    val scope = rememberCoroutineScope()
    // Seeding from the cache lets the list appear before the first network load finishes.
    val items = remember { mutableStateOf<JSONArray>(repo.cached()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }

    // busy is cleared in finally, so the refresh button comes back even after a failure. On
    // failure items keeps its old value, so the saved list stays on screen. An exception with a
    // null message leaves error as "", which hides the banner.
    suspend fun load() {
        busy.value = true
        try {
            items.value = repo.feed()
            error.value = ""
        } catch (e: Exception) {
            error.value = e.message ?: ""
        } finally {
            busy.value = false
        }
    }
    // The Unit key runs the first load once each time the screen enters composition.
    LaunchedEffect(Unit) { load() }

    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                UiText("Notifications", color = Brand.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                UiText("Emergency alerts, disaster warnings and OneHealth updates", color = Brand.muted, fontSize = 10.sp)
            }
            // The button is disabled while busy, so taps cannot start a second load on top of one
            // already running.
            IconButton(onClick = { scope.launch { load() } }, enabled = !busy.value) {
                UiIcon(Icons.Outlined.Refresh, null, tint = Brand.teal)
            }
        }
        if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Brand.teal)
        if (error.value.isNotBlank()) {
            Surface(shape = RoundedCornerShape(14.dp), color = Brand.orange.copy(.08f), border = BorderStroke(1.dp, Brand.orange.copy(.22f))) {
                UiText("Could not refresh. Showing the last saved notifications. ${error.value}", Modifier.padding(12.dp), color = Brand.orange, fontSize = 9.sp, lineHeight = 12.sp)
            }
        }

        // The !busy check means an empty cache during the first load shows only the progress bar,
        // not the empty-state card.
        if (items.value.length() == 0 && !busy.value) {
            Surface(shape = RoundedCornerShape(24.dp), color = Brand.teal.copy(.06f), border = BorderStroke(1.dp, Brand.teal.copy(.12f))) {
                Column(Modifier.fillMaxWidth().padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    UiIcon(Icons.Outlined.NotificationsNone, null, Modifier.size(42.dp), Brand.muted)
                    UiText("No notifications yet", color = Brand.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    UiText("Emergency and disaster alerts will appear here.", color = Brand.muted, fontSize = 10.sp)
                }
            }
        }

        // Entries that are not JSON objects give null from optJSONObject and are skipped.
        for (i in 0 until items.value.length()) {
            items.value.optJSONObject(i)?.let { NotificationCard(it, language) }
        }
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
fun NotificationAlertWatcher(onOpenUpdates: () -> Unit) {
    val context = LocalContext.current
    val repo = remember { NotificationRepository(context) }
    val language = LocalLanguage.current
    val prefs = remember {
        context.getSharedPreferences("onehealth_notification_alert_state", Context.MODE_PRIVATE)
    }
    val popupJson = remember { mutableStateOf<String?>(null) }
    // The dialog's JSON is kept as a String and parsed here each time it changes. Text that fails
    // to parse gives null, so no dialog is drawn for it.
    val popup = remember(popupJson.value) { popupJson.value?.let { runCatching { JSONObject(it) }.getOrNull() } }

    LaunchedEffect(Unit) {
        // The loop runs until the watcher leaves composition. It skips the fetch while a popup is
        // open, so at most one popup shows at a time. Fetch errors become null and the loop just
        // waits for the next round.
        while (true) {
            if (popupJson.value == null) {
                val feed = runCatching { repo.feed() }.getOrNull()
                if (feed != null) {
                    // The set from getStringSet must not be changed in place, so it is copied into
                    // a new mutable set before ids are added.
                    val seen = prefs.getStringSet("seen_ids", emptySet())?.toMutableSet() ?: mutableSetOf()
                    var first: JSONObject? = null
                    for (i in 0 until feed.length()) {
                        val item = feed.optJSONObject(i) ?: continue
                        val id = item.optString("id")
                        // Any one of these flags makes an item urgent. For example, category
                        // "Earthquake Test" matches because "Earthquake" is compared ignoring
                        // case.
                        val isUrgent = item.optString("category").contains("Earthquake", true) ||
                            item.optBoolean("alarm") ||
                            item.optString("priority") == "CRITICAL" ||
                            item.optJSONObject("sound") != null
                        // Items with blank ids are never popped up. Only the first new match in
                        // each poll is taken; later urgent items wait for future polls after this
                        // one is dismissed.
                        if (id.isNotBlank() && isUrgent && id !in seen) {
                            first = item
                            seen += id
                            break
                        }
                    }
                    // Keep the stored set bounded by resetting it to the ids of the current feed.
                    if (seen.size > 1000) {
                        // The rebuilt set holds every id in the current feed, so urgent items in
                        // it that have not been shown yet also count as seen.
                        seen.clear()
                        for (i in 0 until feed.length()) {
                            feed.optJSONObject(i)?.optString("id")?.takeIf { it.isNotBlank() }?.let { seen += it }
                        }
                    }
                    // The seen set is written only when a new popup is found, so a trim with no
                    // new popup is not saved.
                    if (first != null) {
                        prefs.edit().putStringSet("seen_ids", seen).apply()
                        popupJson.value = first.toString()
                    }
                }
            }
            delay(45_000)
        }
    }

    // The effect is keyed on the popup string. A new popup starts its sound, and setting it back
    // to null disposes the effect, which stops that sound.
    DisposableEffect(popupJson.value) {
        val soundHandle = popupJson.value?.let {
            val item = popup
            val urgent = item?.optString("category")?.contains("Earthquake", true) == true
            val requestLike = item?.optString("category")?.contains("Request", true) == true ||
                item?.optString("category")?.contains("Emergency", true) == true ||
                item?.optString("category")?.contains("Blood", true) == true
            val soundUrl = item?.optJSONObject("sound")?.optString("url").orEmpty()
            // The checks run in order. Earthquake beats a custom sound URL, and a URL beats
            // request-like categories. For example, "Blood Request" with no sound object plays the
            // request sound, while an item with no category or sound plays the generic one.
            when {
                urgent -> PopupAlertSound.earthquake(context)
                soundUrl.isNotBlank() -> PopupAlertSound.remoteOrRequestFallback(context, soundUrl)
                requestLike -> PopupAlertSound.request(context)
                else -> PopupAlertSound.generic(context)
            }
        }
        onDispose { soundHandle?.stop() }
    }

    // Every way of closing the dialog sets popupJson to null, which stops the sound and lets the
    // next poll look for another item. Only "Open" also calls onOpenUpdates.
    popup?.let { n ->
        OneHealthMessageDialog(
            onDismiss = { popupJson.value = null },
            icon = { UiIcon(Icons.Outlined.NotificationsActive, null, tint = Brand.orange) },
            title = { UiText(notificationCategory(n, language), fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    UiText(notificationTitle(n, language), fontWeight = FontWeight.Bold)
                    UiText(notificationMessage(n, language))
                }
            },
            confirmButton = {
                TextButton(onClick = { popupJson.value = null; onOpenUpdates() }) { UiText("Open") }
            },
            dismissButton = {
                TextButton(onClick = { popupJson.value = null }) { UiText("Later") }
            }
        )
    }
}

@Composable
private fun NotificationCard(n: JSONObject, language: String) {
    // A missing or unknown priority counts as INFO: teal colour and the bell icon.
    val priority = n.optString("priority", "INFO")
    val tint = when (priority) {
        "CRITICAL" -> Color(0xFFE93455)
        "WARNING" -> Color(0xFFF28A3A)
        else -> Brand.teal
    }
    val icon = when (priority) {
        "CRITICAL" -> Icons.Outlined.WarningAmber
        "WARNING" -> Icons.Outlined.WarningAmber
        else -> Icons.Outlined.NotificationsActive
    }
    Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, tint.copy(.22f)), shadowElevation = 1.dp) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(42.dp).background(tint.copy(.10f), RoundedCornerShape(13.dp)), contentAlignment = Alignment.Center) {
                    UiIcon(icon, null, Modifier.size(23.dp), tint)
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    UiText(notificationCategory(n, language), color = tint, fontSize = 8.5.sp, fontWeight = FontWeight.Bold)
                    UiText(notificationTitle(n, language), color = Brand.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                // The badge depends only on "alarm", not on priority.
                if (n.optBoolean("alarm")) {
                    Surface(shape = CircleShape, color = tint.copy(.10f)) {
                        UiText(if (language == "my") "အရေးပေါ်" else "ALARM", Modifier.padding(horizontal = 8.dp, vertical = 5.dp), color = tint, fontSize = 7.5.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            UiText(notificationMessage(n, language), color = Brand.ink, fontSize = 10.5.sp, lineHeight = 15.sp)
            // optLong returns 0 for a missing "created" value, so no time line is shown.
            val time = notificationTime(n.optLong("created"), language)
            if (time.isNotBlank()) UiText(time, color = Brand.muted, fontSize = 8.5.sp)
        }
    }
}

@Composable
fun EmergencyTeamRequestWatcher(onOpenEmergencyTeam: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("onehealth_emergency_team_push", Context.MODE_PRIVATE) }
    // Bumping this counter makes the remember blocks below re-read the preferences.
    val revision = remember { mutableIntStateOf(0) }
    DisposableEffect(prefs) {
        // Only changes to "pending_" keys trigger a re-read. A null key fails the ?. check and is
        // ignored.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key?.startsWith("pending_") == true) revision.intValue++
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // The listener is unregistered when the watcher leaves composition, so it does not outlive
        // it.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Periodically reconcile incoming team alerts while the host is at least started.
    LaunchedEffect(Unit) {
        while (true) {
            // If the context is not a LifecycleOwner, reconcile runs on every cycle. Its
            // exceptions are swallowed, and the loop waits 15 seconds between runs.
            val owner = context as? LifecycleOwner
            val canPoll = owner == null || owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            if (canPoll) {
                runCatching { TeamIncomingAlerts.reconcile(context) }
            }
            delay(15_000L)
        }
    }

    // All four values are read together under the same revision key, so the dialog sees one
    // consistent snapshot.
    val pendingId = remember(revision.intValue) { prefs.getString("pending_id", "").orEmpty() }
    val title = remember(revision.intValue) { prefs.getString("pending_title", "").orEmpty() }
    val body = remember(revision.intValue) { prefs.getString("pending_body", "").orEmpty() }
    val pendingAt = remember(revision.intValue) { prefs.getLong("pending_at", 0L) }
    // Five days is 432,000,000 ms. Expiry is worked out only on recomposition, not on a timer, and
    // a missing "pending_at" (0) never expires.
    val expired = pendingAt > 0L && System.currentTimeMillis() - pendingAt > 5L * 24L * 60L * 60L * 1000L
    // A stale request has all of its keys removed. The revision bump then re-reads a blank id,
    // which keeps the dialog from showing.
    LaunchedEffect(pendingId, expired) {
        if (pendingId.isNotBlank() && expired) {
            prefs.edit()
                .remove("pending_id")
                .remove("pending_title")
                .remove("pending_body")
                .remove("pending_request_id")
                .remove("pending_at")
                .apply()
            revision.intValue++
        }
    }
    // The request sound plays only while the dialog would show. A change of id or expiry stops the
    // old sound before any new one starts.
    DisposableEffect(pendingId, expired) {
        val soundHandle = if (pendingId.isNotBlank() && !expired) {
            PopupAlertSound.request(context)
        } else {
            null
        }
        onDispose { soundHandle?.stop() }
    }
    if (pendingId.isNotBlank() && !expired) {
        // Every way of closing the dialog removes the same five keys and bumps revision, which
        // hides it. Only the confirm button also sets "open_team_portal" to true before calling
        // onOpenEmergencyTeam.
        OneHealthMessageDialog(
            onDismiss = {
                prefs.edit()
                    .remove("pending_id")
                    .remove("pending_title")
                    .remove("pending_body")
                    .remove("pending_request_id")
                    .remove("pending_at")
                    .apply()
                revision.intValue++
            },
            icon = { UiIcon(Icons.Outlined.WarningAmber, null, tint = Brand.orange) },
            title = { UiText(if (title.isBlank()) "Incoming Emergency Request" else title, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    // Blank stored text falls back to built-in wording, here and in the title
                    // above.
                    UiText(if (body.isBlank()) "A new emergency request is waiting for your team." else body)
                    UiText("Open Emergency Team to review, accept or decline this request.", color = Brand.muted, fontSize = 9.5.sp)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    prefs.edit()
                        .remove("pending_id")
                        .remove("pending_title")
                        .remove("pending_body")
                        .remove("pending_request_id")
                        .remove("pending_at")
                        .putBoolean("open_team_portal", true)
                        .apply()
                    revision.intValue++
                    onOpenEmergencyTeam()
                }) { UiText("Open Team Portal") }
            },
            dismissButton = {
                TextButton(onClick = {
                    prefs.edit()
                        .remove("pending_id")
                        .remove("pending_title")
                        .remove("pending_body")
                        .remove("pending_request_id")
                        .remove("pending_at")
                        .apply()
                    revision.intValue++
                }) { UiText("Later") }
            }
        )
    }
}
