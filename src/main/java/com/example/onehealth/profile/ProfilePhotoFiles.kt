package com.example.onehealth.profile

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.runtime.mutableStateOf
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.network.ServerConfig
import java.io.File
import org.json.JSONObject

// Where the profile photo is kept: the device's own copy, which the avatar shows, and one copy per
// member once it is on that member's account.

internal fun localProfilePhotoFile(context: Context): File = File(context.filesDir, "profile-photo.jpg")

internal fun photoFile(context: Context, member: String): File = File(context.filesDir, "profile-photo-$member.jpg")

internal fun Bitmap.compressCrop(): ByteArray = encodeCropJpeg(this)

internal fun Context.storePhotoLocally(bytes: ByteArray) = writeLocalPhoto(this, bytes)

internal fun Context.finishPhotoSync(bytes: ByteArray, member: String) = writeMemberPhoto(this, bytes, mutableStateOf(member))

/**
 * After a sign-in, takes the account's photo from the server (when it has one) as this device's
 * photo, so the avatar follows the account across devices.
 */
internal suspend fun refreshPhoto(context: Context, member: JSONObject) {
    val prefs = MembershipStore.backend(context)
    val result = CareApi.request(ServerConfig.url(context), "/api/device/profile/photo", token = prefs.getString("token", "").orEmpty())
    val image = result.optString("image")
    if (image.isBlank()) return
    val bytes = Base64.decode(image, Base64.DEFAULT)
    context.finishPhotoSync(bytes, member.getString("id"))
    context.storePhotoLocally(bytes)
    prefs.edit().putLong("photoUpdated", System.currentTimeMillis()).apply()
}
