/*
 * Builds the blood-donor entry card and a few small shared donor widgets. donorSession reads the
 * sign-in fields from the membership preferences and keeps them current while composed.
 * DonorEntryCard uses that session string as a key, so a sign-in change rebuilds DonorEntryContent
 * from scratch. DonorEntryContent then loads the donor profile and the local pending-request
 * status, and picks a title and button label from them.
 */
package com.example.onehealth.blood

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.i18n.localized
import com.example.onehealth.core.sync.RequestQueue
import com.example.onehealth.profile.MembershipStore
import com.example.onehealth.ui.Detail
import com.example.onehealth.ui.SectionCard
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun donorSession(): String {
    val context = LocalContext.current
    val prefs = MembershipStore.backend(context)
    // The first value is read once when the state is created; after that only the listener below
    // updates it.
    val session = remember { mutableStateOf(readDonorSession(prefs)) }
    // Keyed on prefs, so a different backend instance gets its own listener. onDispose removes the
    // listener, so a composable that has left the screen stops getting updates.
    DisposableEffect(prefs) {
        // The changed key is ignored: any preference change re-reads all three fields.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            session.value = readDonorSession(prefs)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return session.value
}

/**
 * Returns "url|member|token" only when both token and member are non-blank, otherwise an empty
 * string. For example, url "u", member "m", token "t" gives "u|m|t", and a blank token gives "".
 */
private fun readDonorSession(prefs: android.content.SharedPreferences) =
    prefs.getString("token", "").orEmpty().takeIf {
        it.isNotBlank() && prefs.getString("member", "").orEmpty().isNotBlank()
    }?.let {
        listOf("url", "member", "token").joinToString("|") { prefs.getString(it, "").orEmpty() }
    }.orEmpty()

@Composable
fun DonorSignIn(onSignIn: () -> Unit) {
    SectionCard("Sign in required") {
        UiText("Sign in to view your donor registration and requests.")
        Button(onClick = onSignIn) { UiText("Sign in") }
    }
}

@Composable
fun DonorTabs(selected: String, tabs: List<String>, onSelect: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A chip shows as selected when its label equals selected, so duplicate labels would both
        // appear selected.
        tabs.forEach { tab ->
            FilterChip(
                selected = selected == tab,
                onClick = { onSelect(tab) },
                label = { UiText(tab, maxLines = 1) },
                modifier = Modifier.heightIn(min = 48.dp)
            )
        }
    }
}

/**
 * Returns an empty string for a non-positive or future timestamp. Otherwise it subtracts the years
 * and takes one off if the birthday has not yet come this year. For example, a birth date of 15
 * June 2000 checked on 10 June 2024 gives 24, then 23, because day 10 is before day 15.
 */
fun donorAge(dob: Long, today: Calendar = Calendar.getInstance()): String {
    if (dob <= 0L || dob > today.timeInMillis) return ""
    val born = Calendar.getInstance().apply { timeInMillis = dob }
    var age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR)
    if (today.get(Calendar.MONTH) < born.get(Calendar.MONTH) ||
        (today.get(Calendar.MONTH) == born.get(Calendar.MONTH) &&
                today.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))
    ) age--
    return age.toString()
}

@Composable
fun DonorEntryCard(onOpen: () -> Unit, onSignIn: () -> Unit) {
    // When the session string changes on sign-in, sign-out or a switched member, key throws away
    // the content's remembered repository and state. The load effect then runs again for the new
    // session.
    key(donorSession()) { DonorEntryContent(onOpen = onOpen) }
}

@Composable
private fun DonorEntryContent(onOpen: () -> Unit) {
    val context = LocalContext.current
    val repo = remember { BloodRepository(context) }
    val scope = rememberCoroutineScope()
    val profile = remember { mutableStateOf<String?>(null) }
    val pending = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // Starts as true, so the first frame shows the progress bar instead of an empty card.
    val busy = remember { mutableStateOf(true) }

    // Load profile AND check pending queue status
    suspend fun refresh() {
        busy.value = true
        message.value = ""
        try {
            // The profile is kept as a JSON string and parsed again on each recomposition at the
            // profile branch.
            profile.value = repo.profile().toString()
            // Check if a donor registration is waiting in the local queue
            val queue = RequestQueue(context)
            val pendingDonor = queue.pendingDonor()
            pending.value = pendingDonor != null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure becomes the message, and the message branch wins over showing the
            // profile.
            message.value = bloodError(e)
        } finally {
            // Runs even after a failure, so the card never stays stuck on the progress bar.
            busy.value = false
        }
    }

    LaunchedEffect(Unit) { refresh() }

    when {
        // The branches are checked in order: busy, then error, then profile. A null profile with
        // no message shows nothing.
        busy.value -> {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            UiText("Loading blood services...")
        }
        message.value.isNotBlank() -> {
            UiText(message.value)
            // The retry runs in the composition's scope, so it is cancelled if the card leaves the
            // screen.
            TextButton(onClick = { scope.launch { refresh() } }) { UiText("Retry") }
        }
        profile.value != null -> {
            val p = JSONObject(profile.value!!)
            val registered = p.optBoolean("registered")
            // Card title and button label vary by registration state
            if (p.optBoolean("_offline")) {
                UiText("Offline / Waiting for connection")
            }
            // Tapping anywhere on the card and tapping its button both call onOpen.
            Box(
                modifier = Modifier.fillMaxWidth().clickable { onOpen() },
                contentAlignment = Alignment.TopStart
            ) {
                SectionCard(
                    when {
                        // registered takes priority; the pending flag only changes the title and
                        // label for a donor who is not registered.
                        registered -> "Donor Dashboard"
                        pending.value -> "Donor registration pending"
                        else -> "Become a donor"
                    }
                ) {
                    if (registered) {
                        Detail("Blood group", p.optString("blood_group"))
                        Detail("Eligibility", p.optString("eligibility").localized())
                        // optLong returns 0 when next_eligible is missing.
                        Detail("Next Eligible Date", bloodDate(p.optLong("next_eligible")))
                    } else {
                        UiText("I'm a donor")
                        UiText("Please provide the required information to register as a blood donor and help save lives.")
                    }
                    Button(onClick = onOpen) {
                        UiText(
                            when {
                                registered -> "Open Donor Dashboard"
                                pending.value -> "View saved registration"
                                else -> "Become a donor"
                            }
                        )
                    }
                }
            }
        }
    }
}
