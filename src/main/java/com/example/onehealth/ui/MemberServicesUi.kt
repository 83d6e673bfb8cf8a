/*
 * Three Compose entry points for member-facing dialogs live here. MemberExperienceHost watches
 * CancellationReasonBroker.pending and, while a prompt is present, collects a reason and settles
 * that prompt's answer. RecoveryEmailButton runs a two-step code flow against the backend, either
 * to verify a signed-in member's email or to reset a password when signed out.
 * ServiceFeedbackButton lists completed requests and lets the member rate one. Each keeps its
 * state in remember and launches calls on rememberCoroutineScope, and a busy flag disables inputs
 * and dismissal while a call runs.
 */
package com.example.onehealth.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.network.ServerConfig
import com.example.onehealth.core.security.SecureBackendPreferences
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun MemberExperienceHost() {
    val prompt by CancellationReasonBroker.pending.collectAsState()
    // The collected value is copied into a plain local because a delegated property cannot be
    // smart cast, so the null check below would not narrow it.
    val active = prompt
    if (active != null) {
        // Keyed on the prompt, so each new prompt starts with an empty reason instead of the
        // previous text.
        var reason by remember(active) { mutableStateOf("") }
        // A tap outside the dialog and the cancel button share this lambda, and both cancel the
        // prompt's answer instead of completing it.
        val dismiss = remember(active) { { active.answer.cancel(); Unit } }
        // Confirm stays disabled until the trimmed reason has at least 3 characters: "  ab " trims
        // to "ab", which has length 2 and leaves the button disabled. The text is capped at 1000
        // characters.
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("ဘာကြောင့် ပယ်ဖျက်ချင်သလဲ") },
            text = {
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it.take(1000) },
                    label = { Text("ပယ်ဖျက်ရသည့် အကြောင်းပြချက်") },
                    minLines = 3,
                )
            },
            confirmButton = {
                TextButton(
                    enabled = reason.trim().length >= 3,
                    onClick = { active.answer.complete(reason.trim()) },
                ) { Text("ပယ်ဖျက်မည်") }
            },
            dismissButton = {
                TextButton(onClick = dismiss) { Text("မလုပ်တော့ပါ") }
            },
        )
    }
}

// Outside reset mode the recovery dialog opens from this button.
@Composable
private fun RecoveryEmailAction(onClick: () -> Unit) {
    OutlinedButton(onClick = onClick) { Text("Gmail အတည်ပြုရန် / Verify email") }
}

/**
 * The reset flag selects the endpoints, sends an empty token instead of the stored one, and adds
 * username and new-password fields.
 */
@Composable
fun RecoveryEmailButton(reset: Boolean = false) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var reference by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // On success, done runs inside the same try block, so an exception thrown from done is also
    // caught. The exception's message becomes the dialog message, or a blank one when it is null.
    // busy is cleared in finally whatever the outcome.
    fun request(path: String, body: JSONObject? = null, done: (JSONObject) -> Unit = {}) {
        scope.launch {
            busy = true; message = ""
            try {
                // In reset mode the member is signed out, so no stored token is read.
                val token = if (reset) "" else SecureBackendPreferences.get(context).getString("token", "").orEmpty()
                // The call waits up to 30 000 ms before failing into the catch branch.
                val result = CareApi.request(ServerConfig.url(context), path, body, token, timeoutMs = 30_000)
                done(result)
            } catch (error: Exception) {
                message = error.message.orEmpty()
            } finally {
                busy = false
            }
        }
    }
    // Opening clears reference, code, password and message, so the dialog always starts at the
    // send-code step. The email and username typed earlier are kept.
    var openRecovery = remember(reset, scope, context) { {
        open = true
        reference = ""; code = ""; password = ""; message = ""
        // In verify mode, the dialog opens with the email prefilled from the server. A false
        // "configured" flag is reported as a message, but the dialog stays usable.
        if (!reset) request("/api/device/account/recovery-email") { result ->
            email = result.optString("email")
            if (!result.optBoolean("configured")) message = "Email ပို့ဝန်ဆောင်မှု မချိတ်ရသေးပါ / Email sending is not connected yet."
        }
    } }
    // Reset mode shows a text button. Otherwise the outlined action is used.
    if (reset) TextButton(onClick = openRecovery) { Text("Gmail ဖြင့် စကားဝှက်မေ့နေသလား") }
    else RecoveryEmailAction(openRecovery)
    if (open) {
        AlertDialog(
            onDismissRequest = { if (!busy) open = false },
            title = { Text(if (reset) "စကားဝှက်ပြန်သတ်မှတ်ရန် / Reset password" else "Gmail အတည်ပြုရန် / Verify email") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                ) {
                    Text("အကောင့်နှင့် အတည်ပြုချိတ်ထားသော Email ကို သုံးပါ။ ကုဒ်သက်တမ်း ၁၀ မိနစ်ဖြစ်ပါသည်။ / Use your verified recovery email. Codes expire in 10 minutes.")
                    if (reset) OutlinedTextField(username, { username = it }, label = { Text("Username / မှတ်ပုံတင်အမည်") }, enabled = !busy, singleLine = true)
                    // The email locks once a reference exists, so the code is confirmed for the
                    // address that requested it.
                    OutlinedTextField(email, { email = it }, label = { Text("Gmail / Email address") }, enabled = !busy && reference.isBlank(), singleLine = true)
                    if (reference.isNotBlank()) {
                        // Non-digits are dropped and the code is cut to 6 characters: typing
                        // "12a34567" leaves "123456".
                        OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6) }, label = { Text("၆ လုံးကုဒ် / 6-digit code") }, enabled = !busy, singleLine = true)
                        if (reset) OutlinedTextField(password, { password = it.take(128) }, label = { Text("စကားဝှက်အသစ် / New password") }, visualTransformation = PasswordVisualTransformation(), enabled = !busy)
                    }
                    if (message.isNotBlank()) Text(message)
                    if (busy) LinearProgressIndicator()
                }
            },
            confirmButton = {
                TextButton(enabled = !busy && email.isNotBlank() && (!reset || username.isNotBlank()), onClick = { when {
                    // Step one runs while no reference is held. The username is sent in both
                    // modes, blank outside reset. The returned reference switches the button to
                    // Confirm and reveals the code field. If "reference" is missing, getString
                    // throws, and request shows the error instead.
                    reference.isBlank() -> request(if (reset) "/api/account/recovery/request" else "/api/device/account/recovery-email/request", JSONObject().put("email", email.trim()).put("username", username.trim())) { reference = it.getString("reference"); message = "Email ကိုစစ်ပြီး ကုဒ်ထည့်ပါ / Check your email and enter the code." }
                    // Step two needs exactly 6 digits and, in reset mode, a password of at least 8
                    // characters. Outside reset, newPassword goes out blank because that field is
                    // hidden and cleared on open. Success clears the reference, returning the
                    // dialog to step one. Any other input shows the combined hint.
                    code.length == 6 && (!reset || password.length >= 8) -> request(if (reset) "/api/account/recovery/complete" else "/api/device/account/recovery-email/verify", JSONObject().put("reference", reference).put("code", code).put("newPassword", password)) { reference = ""; code = ""; password = ""; message = if (reset) "စကားဝှက်ပြောင်းပြီးပါပြီ။ အသစ်ဖြင့် Login ဝင်ပါ / Password reset. Sign in with your new password." else "Email အတည်ပြုပြီးပါပြီ / Email verified." }
                    else -> message = "ကုဒ် ၆ လုံးနှင့် စကားဝှက်အနည်းဆုံး ၈ လုံး ထည့်ပါ / Enter a 6-digit code and at least 8 password characters."
                } }) { Text(if (reference.isBlank()) "ကုဒ်ပို့ရန် / Send code" else "အတည်ပြု / Confirm") } },
            dismissButton = { TextButton(enabled = !busy, onClick = { open = false }) { Text("ပိတ်မည် / Close") } },
        )
    }
}

/**
 * The five MutableState holders are passed whole to the load and submit helpers, and the delegates
 * below read and write the same objects, so helper updates recompose this dialog.
 */
@Composable
fun ServiceFeedbackButton() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    // The states the feedback helpers (loadServiceFeedback, serviceFeedbackSubmit) fill.
    val busyState = remember { mutableStateOf(false) }
    val itemsState = remember { mutableStateOf(listOf<JSONObject>()) }
    val selectedState = remember { mutableStateOf<JSONObject?>(null) }
    val ratingState = remember { mutableIntStateOf(0) }
    val commentState = remember { mutableStateOf("") }
    val messageState = remember { mutableStateOf("") }
    var busy by busyState
    val items by itemsState
    var selected by selectedState
    var rating by ratingState
    var comment by commentState
    var message by messageState
    // Opening returns to the list view and starts a load on every open.
    val openFeedback = remember(scope, context) { {
        open = true; selected = null; message = ""
        scope.launch { serviceFeedbackLoad(context, busyState, itemsState, messageState) }
        // The launch returns a Job, so Unit is written last to give the lambda the () -> Unit type
        // that onClick needs.
        Unit
    } }
    OutlinedButton(onClick = openFeedback) { Text("ဝန်ဆောင်မှုရှေ့ဆက်ဆောင်ရွက်ချက်") }
    if (open) {
        AlertDialog(
            onDismissRequest = { if (!busy) open = false },
            title = { Text("ဝန်ဆောင်မှု ကျေနပ်မှု") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .heightIn(max = 440.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    if (busy) LinearProgressIndicator()
                    val item = selected
                    // With no item selected the list is shown, otherwise the detail of the chosen
                    // item.
                    if (item == null) {
                        // The empty notice is suppressed while busy, so it does not flash during a
                        // load.
                        if (items.isEmpty() && !busy) Text("ပြီးစီးသွားသော တောင်းဆိုမှု မရှိသေးပါ / No completed requests yet.")
                        items.forEach { request ->
                            TextButton(onClick = {
                                selected = request; rating = 0; comment = ""
                            }) {
                                // Items that already have feedback show their rating: a rating of
                                // 4 appends " · ★4". Only the last 8 characters of the id are
                                // shown.
                                val existing = request.optJSONObject("feedback")
                                Text(
                                    request.optString("service") + " · " +
                                        request.optString("id").takeLast(8) +
                                        (existing?.let { " · ★" + it.optInt("rating") }.orEmpty())
                                )
                            }
                        }
                    } else {
                        val existing = item.optJSONObject("feedback")
                        Text(item.optString("service") + " · " + item.optString("id").takeLast(8))
                        // Existing feedback is shown read-only, with no way to rate again.
                        if (existing != null) {
                            Text("★".repeat(existing.optInt("rating")))
                            Text(existing.optString("comment"))
                        } else {
                            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                                // A star is filled when its value is at most the current rating,
                                // so a rating of 3 shows ★★★☆☆.
                                for (value in 1..5) TextButton(onClick = { rating = value }, enabled = !busy, contentPadding = PaddingValues(2.dp), modifier = Modifier.weight(1f)) { Text(if (value <= rating) "★" else "☆") }
                            }
                            // The comment is optional and capped at 2000 characters.
                            OutlinedTextField(comment, { comment = it.take(2000) }, label = { Text("သင်၏ အကြံပြုချက် (မရှိလည်း ရပါသည်)") }, enabled = !busy, minLines = 3)
                            // Selecting an item resets rating to 0, so submitting needs a star tap
                            // first.
                            Button(enabled = !busy && rating in 1..5, onClick = {
                                message = ""
                                // Sent to the service-feedback endpoint with the item's module;
                                // the list is reloaded and comes back, the rated item with its stars.
                                scope.launch { serviceFeedbackSubmit(context, item, busyState, ratingState, commentState, itemsState, selectedState, messageState) }
                            }) { Text("ပေးပို့မည် / Submit") }
                        }
                        // Going back keeps the loaded list and only clears the selection.
                        TextButton(onClick = { selected = null }, enabled = !busy) { Text("နောက်သို့") }
                    }
                    // The message shows in both list and detail views.
                    if (message.isNotBlank()) Text(message)
                }
            },
            confirmButton = { TextButton(onClick = { open = false }, enabled = !busy) { Text("ပိတ်မည်") } },
        )
    }
}
