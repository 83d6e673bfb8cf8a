/*
 * Signs the account out by telling the server, then clearing the stored session and member, while
 * reporting progress through shared Compose state.
 */
package com.example.onehealth.profile

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.core.network.CareApi
import org.json.JSONObject

internal suspend fun accountLogoutTask(
    context: Context,
    busy: MutableState<Boolean>,
    prefs: SharedPreferences,
    member: MutableState<String>,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        // Any failure of the server call is discarded, so the local sign-out still happens.
        runCatching {
            CareApi.request(
                prefs.getString("url", "")!!,
                "/api/device/account/logout",
                JSONObject(),
                prefs.getString("token", "")!!,
            )
        }
        AccountRepository(context).clearSession()
        member.value = ""
        message.value = "Signed out"
    } catch (err: Exception) {
        message.value = err.message ?: ""
    } finally {
        // Runs on every exit path, so the busy flag is cleared after errors too.
        busy.value = false
    }
}
