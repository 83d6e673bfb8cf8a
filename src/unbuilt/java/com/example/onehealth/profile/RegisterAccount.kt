/*
 * Registers a new account with action "register", the trimmed username and the untrimmed password,
 * then stores the returned id in member and shows a status or error text, keeping busy true until
 * the call ends.
 */
package com.example.onehealth.profile

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.core.network.ServerConfig

suspend fun registerAccount(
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
    // The old message is wiped so only this attempt's result shows.
    message.value = ""
    try {
        val repository = AccountRepository(context)
        val server = ServerConfig.url(context)
        val value = repository.signIn(
            server = server,
            action = "register",
            username = username.value.trim(),
            password = password.value,
            name = name,
            phone = phone
        )
        // If reading the id throws, the password is never cleared and the error text replaces the
        // message.
        member.value = value.getString("id")
        password.value = ""
        message.value = "Account connected. Pending data is syncing automatically."
    } catch (error: Exception) {
        message.value = error.message ?: ""
    } finally {
        // Runs on every exit path, so busy never stays true.
        busy.value = false
    }
}
