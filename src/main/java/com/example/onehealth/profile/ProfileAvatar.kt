/*
 * Shows the member's round avatar from the backend settings and the device's photo file. A Compose
 * state holds the stored "photoUpdated" time, and a settings listener copies each new value of
 * that key into it. The photo is decoded again only when that state changes, so writing the photo
 * and then a new "photoUpdated" time refreshes every avatar on screen. A photo wins over initials,
 * and initials win over the person icon.
 */
package com.example.onehealth.profile

import android.content.SharedPreferences
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.example.onehealth.Brand

/**
 * The member's round avatar: the profile photo saved on this device, else the initials of the first
 * two words of name, or a person icon for a blank name. A newly saved photo (photoUpdated) shows at once.
 */
@Composable
fun ProfileAvatar(name: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val prefs = remember { MembershipStore.backend(context) }
    // Starts from the stored time, so the first draw reads any photo already saved; 0 when none
    // has been recorded.
    val updated = remember { mutableLongStateOf(prefs.getLong("photoUpdated", 0L)) }
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { changed, key ->
            if (key == "photoUpdated") updated.longValue = changed.getLong("photoUpdated", 0L)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        ProfileAvatarDisposer(prefs, listener)
    }
    // Decoding is remembered per time value, not per draw. A missing or undecodable file gives
    // null, which falls back to the initials.
    val photo = remember(updated.longValue) {
        localProfilePhotoFile(context).takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.path) }?.asImageBitmap()
    }
    // Example: " Ada  maria lee" splits on runs of spaces into three words, keeps two and gives
    // "AM". A blank name leaves no words, so the icon shows.
    val initials = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1).uppercase() }
    Box(modifier.clip(CircleShape).background(Brand.teal.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
        when {
            photo != null -> Image(photo, "Profile photo", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            initials.isEmpty() -> Icon(Icons.Outlined.Person, null, tint = Brand.teal)
            else -> Text(initials, color = Brand.teal, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}
