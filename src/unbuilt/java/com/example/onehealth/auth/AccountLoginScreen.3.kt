package com.example.onehealth.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import java.util.Locale

@Composable
private fun LanguageSelector(language: String, setLanguage: (String) -> Unit) {
    Row(
        modifier = Modifier.padding(horizontal = 2.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(1.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        UiIcon(Icons.Outlined.Language, if (language == "my") "ဘာသာစကား" else "Language", modifier = Modifier.padding(start = 4.dp).size(13.dp), tint = Brand.ink)
        Spacer(modifier = Modifier.width(1.dp))
        // A chip is highlighted only when language equals its code exactly, so any other value
        // leaves neither chip selected.
        listOf("en" to "English", "my" to "မြန်မာ").forEach { (code, label) ->
            Box(
                modifier = Modifier
                    .height(26.dp)
                    .background(if (language == code) Brand.teal else Color.Transparent, CircleShape)
                    .clickable { setLanguage(code) }
                    .padding(horizontal = 7.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(label, color = if (language == code) Color.White else Brand.muted, fontSize = 9.sp, fontWeight = if (language == code) FontWeight.Bold else FontWeight.Medium, lineHeight = 11.sp)
            }
        }
    }
}

private fun switchToLoginMode(
    createMode: MutableState<Boolean>,
    message: MutableState<String>,
    deviceLimitBlocked: MutableState<Boolean>,
) {
    // Both mode switches clear the message and the device-limit block, so an error from one form
    // never shows on the other.
    setCreateMode(createMode, false)
    setMessage(message, "")
    setDeviceLimitBlocked(deviceLimitBlocked, false)
}

private fun switchToCreateMode(
    createMode: MutableState<Boolean>,
    message: MutableState<String>,
    deviceLimitBlocked: MutableState<Boolean>,
) {
    setCreateMode(createMode, true)
    setMessage(message, "")
    setDeviceLimitBlocked(deviceLimitBlocked, false)
}

private fun onNameChanged(name: MutableState<String>, value: String) {
    // Over-long input, such as a paste, is cut to its first 80 characters rather than rejected.
    // The phone and password handlers do the same at 24 and 128.
    setName(name, value.take(80))
}

private fun onPhoneChanged(phone: MutableState<String>, value: String) {
    setPhone(phone, value.take(24))
}

// Usernames keep only lowercase letters, digits and "_.-", at most 40 characters.
private fun onUsernameChanged(username: MutableState<String>, value: String) {
    // Lowercasing with Locale.ROOT runs before the filter, so the result never depends on the
    // device locale. The 40-character cap is applied last, so it counts only kept characters.
    // isLetterOrDigit admits letters and digits from any script, not just ASCII.
    setUsername(username, value.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() || it in "_.-" }.take(40))
}

private fun onPasswordChanged(password: MutableState<String>, value: String) {
    setPassword(password, value.take(128))
}

@Composable
private fun PasswordVisibilityToggle(showPassword: MutableState<Boolean>) {
    IconButton(onClick = { setShowPassword(showPassword, !isShowPassword(showPassword)) }) {
        // The description names the action a tap will perform, not the current state.
        UiIcon(if (isShowPassword(showPassword)) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility, if (isShowPassword(showPassword)) "Hide password" else "Show password", tint = Brand.muted)
    }
}
