/*
 * Logs in with the trimmed username and the untrimmed password, storing the returned id in member
 * and a status or error text in message, with busy held true for the whole call.
 */
package com.example.onehealth.profile

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.core.network.ServerConfig

suspend fun loginAccount(
    context: Context,
    name: String,
    phone: String,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    member: MutableState<String>
) {
    busy.value = true
    // Clearing first keeps a stale status from showing while the request runs.
    message.value = ""
    try {
        val repository = AccountRepository(context)
        val server = ServerConfig.url(context)
        val value = repository.signIn(
            server = server,
            action = "login",
            username = username.value.trim(),
            password = password.value,
            name = name,
            phone = phone
        )
        member.value = value.getString("id")
        // The password is cleared only after success, so a failed attempt leaves it in place for a
        // retry.
        password.value = ""
        message.value = "Signed in. Pending data is syncing automatically."
    } catch (error: Exception) {
        // A message-less exception shows as an empty string.
        message.value = error.message ?: ""
    } finally {
        busy.value = false
    }
}
