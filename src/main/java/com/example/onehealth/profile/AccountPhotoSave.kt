/*
 * Saves a cropped bitmap as the account photo. The bytes from compressCrop are stored locally on
 * the IO dispatcher. When a member and a token are present, the bytes are also posted as Base64
 * JSON and then passed to finishPhotoSync. Compose state marks the save as busy while it runs;
 * afterwards it bumps the revision, clears the source bitmap and sets a status message.
 */
package com.example.onehealth.profile

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.onehealth.core.network.CareApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject

suspend fun saveAccountPhoto(
    prefs: SharedPreferences,
    photoBusy: MutableState<Boolean>,
    crop: Bitmap,
    context: Context,
    photoMember: MutableState<String>,
    photoRevision: MutableIntState,
    photoSource: MutableState<Bitmap?>,
    photoMessage: MutableState<String>,
) {
    // Busy is set before any work and cleared in finally, so it resets on success, failure or
    // cancellation.
    photoBusy.value = true
    var synced = false
    var syncError = ""
    var syncTried = false
    try {
        val bytes = withContext(Dispatchers.IO) { crop.compressCrop() }
        withContext(Dispatchers.IO) { context.storePhotoLocally(bytes) }
        // Sync is attempted only when both the member and the stored token are non-blank;
        // otherwise syncTried stays false and the message reports a local save only.
        if (photoMember.value.isNotBlank()) {
            val token = prefs.getString("token", "").orEmpty()
            if (token.isNotBlank()) {
                syncTried = true
                // runCatching keeps a failed upload from aborting the already finished local save,
                // and its exception message becomes syncError.
                val synchronized = runCatching {
                    val body = JSONObject()
                        .put(
                            "image",
                            Base64.encodeToString(
                                bytes,
                                Base64.NO_WRAP
                            )
                        )
                    CareApi.request(
                        prefs.getString("url", "").orEmpty(),
                        "/api/device/profile/photo",
                        body,
                        prefs.getString("token", "").orEmpty()
                    )
                    withContext(Dispatchers.IO) {
                        context.finishPhotoSync(bytes, photoMember.value)
                    }
                }
                // runCatching also captures CancellationException, so it is rethrown here to keep
                // coroutine cancellation working.
                synchronized.exceptionOrNull()?.let { if (it is CancellationException) throw it }
                synced = synchronized.isSuccess
                syncError = synchronized.exceptionOrNull()?.message.orEmpty()
            }
        }
        // The timestamp, revision and cleared source are applied even when sync failed, because
        // the local copy was already stored.
        prefs.edit().putLong("photoUpdated", System.currentTimeMillis()).apply()
        photoRevision.value = photoRevision.value + 1
        photoSource.value = null
        photoMessage.value = when {
            synced -> "Photo saved and synced to your account"
            !syncTried -> "Photo saved on this device"
            else -> "Photo saved on this device. Sync failed: $syncError"
        }
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        photoMessage.value = error.message.orEmpty()
    } finally {
        photoBusy.value = false
    }
}
