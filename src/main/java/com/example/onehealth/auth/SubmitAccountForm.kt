/*
 * Signs in or registers from the account form, choosing the mode from createMode. It resets the
 * shared status states, then passes the configured server URL and the cleaned field values to the
 * repository. It calls onSignedIn only after that succeeds. On failure it shows the error text, or
 * a localized device-limit message when the language is "my".
 */
package com.example.onehealth.auth

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.onehealth.core.network.ServerConfig

internal suspend fun submitAccountForm(
    repository: AccountRepository,
    context: Context,
    language: String,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    deviceLimitBlocked: MutableState<Boolean>,
    createMode: MutableState<Boolean>,
    username: MutableState<String>,
    password: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
    onSignedIn: () -> Unit
) {
    busy.value = true
    message.value = ""
    // Cleared on every attempt so that a block from an earlier failed login does not carry over.
    deviceLimitBlocked.value = false
    try {
        val server = ServerConfig.url(context)
        val mode = if (createMode.value) "register" else "login"

        val u = username.value.trim()
        // Unlike the other fields, the password is sent untrimmed, exactly as typed.
        val p = password.value
        val n = name.value.trim()
        val ph = RegistrationRules.normalizePhone(phone.value)

        repository.signIn(server, mode, u, p, n, ph)
        onSignedIn()
    } catch (error: Exception) {
        val rawReason = error.message ?: "Could not sign in."
        // Only a login (not a registration) can hit the per-account device limit
        deviceLimitBlocked.value = !createMode.value && rawReason.contains("2 devices", ignoreCase = true)
        message.value =
            if (deviceLimitBlocked.value && language == "my") {
                "ဤ OneHealth အကောင့်သည် ဖုန်း ၂ လုံးတွင် ဝင်ထားပြီးသားဖြစ်ပါတယ်။ မရှိတော့သောဖုန်းကို Remove လုပ်ပြီး ပြန်ဝင်နိုင်ပါတယ်။"
            } else {
                rawReason
            }
    } finally {
        // This runs on every path, so the form is usable again after either outcome.
        busy.value = false
    }
}
