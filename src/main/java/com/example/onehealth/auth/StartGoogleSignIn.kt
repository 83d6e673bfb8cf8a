/*
 * Starts Google sign-in by asking the repository for a sign-in URL and opening it in a browser
 * with an ACTION_VIEW intent. Progress and errors are reported through the caller's busy and
 * message states.
 */
package com.example.onehealth.auth

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

internal suspend fun startGoogleSignIn(
    repository: AccountRepository,
    context: Context,
    busy: MutableState<Boolean>,
    message: MutableState<String>
) {
    busy.value = true
    message.value = ""
    try {
        val url = repository.startSocialSignIn("google")
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        message.value = "Complete Google sign-in in your browser."
    } catch (e: Exception) {
        message.value = e.message ?: "Google sign-in could not start."
    } finally {
        // This runs on both success and failure, so the busy indicator never stays on.
        busy.value = false
    }
}
