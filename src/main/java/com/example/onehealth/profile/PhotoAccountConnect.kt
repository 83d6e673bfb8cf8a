/*
 * Signs in or registers through AccountRepository with the caller's action string, then refreshes
 * the photo and records the returned member id, reporting progress through Compose state holders
 * the caller owns.
 */
package com.example.onehealth.profile

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.core.network.ServerConfig

suspend fun photoAccountConnect(
    context: Context,
    action: String,
    name: String,
    phone: String,
    busy: MutableState<Boolean>,
    serverAddress: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    member: MutableState<String>,
    revision: MutableIntState,
    message: MutableState<String>
) {
    // busy goes true before any work so the screen can block repeat taps while the request runs.
    busy.value = true
    try {
        val server = ServerConfig.url(context)
        val account = AccountRepository(context)
        val value = account.signIn(
            server = server,
            action = action,
            username = username.value,
            password = password.value,
            name = name,
            phone = phone
        )
        // This runs before the id is stored, so if it throws, member keeps its old value and the
        // error text becomes the message.
        refreshPhoto(context, value)
        member.value = value.getString("id")
        password.value = ""
        // Bumping the revision makes the photo panel reload
        revision.intValue = revision.intValue + 1
        message.value = "Account connected"
    } catch (error: Exception) {
        // An exception with no message leaves the message empty rather than null.
        message.value = error.message ?: ""
    } finally {
        // finally resets busy whether the sign-in succeeded or failed.
        busy.value = false
    }
}
