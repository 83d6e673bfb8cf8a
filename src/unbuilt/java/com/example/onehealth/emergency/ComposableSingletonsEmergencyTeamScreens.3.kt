package com.example.onehealth.emergency

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Login
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

/**
 * The RowScope receiver means this can only be called inside a Row, such as a Button's content
 * lambda. The icon has a null description because the text beside it already names the action.
 */
@Composable
internal fun RowScope.SignInButtonContent() {
    UiIcon(Icons.Outlined.Login, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    UiText("Sign In")
}

@Composable
internal fun RowScope.ForgotPasswordLabel() {
    UiText("Forgot Password?")
}

@Composable
internal fun TeamLoginNote() {
    // Top alignment keeps the icon level with the first line when the long note wraps.
    Row(Modifier.padding(11.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        UiIcon(Icons.Outlined.Info, contentDescription = null, tint = TeamOrange, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(7.dp))
        // The 12.sp line height gives the wrapped 9.2.sp text some spacing between lines.
        UiText(
            "Team login is separate from the normal OneHealth member account. Each authorized responder should use their own account for audit history.",
            fontSize = 9.2.sp,
            color = TeamInk,
            lineHeight = 12.sp
        )
    }
}

@Composable
internal fun TeamUsernameLabel() {
    UiText("Team username")
}

/**
 * The RowScope receiver only limits where this can be called; no row-specific modifier is used.
 */
@Composable
internal fun RowScope.RequestPasswordResetContent() {
    UiText("Request Password Reset")
}

@Composable
internal fun RowScope.BackToSignInContent() {
    UiText("Back to Sign In")
}

@Composable
internal fun LockIcon() {
    UiIcon(Icons.Outlined.Lock, contentDescription = null)
}

@Composable
internal fun PasswordLabel() {
    UiText("New password")
}

@Composable
internal fun SecurityIcon() {
    UiIcon(Icons.Outlined.Security, contentDescription = null)
}

@Composable
internal fun NewPasswordLabel() {
    UiText("Confirm new password")
}

@Composable
internal fun SecurityIconForConfirm() {
    UiIcon(Icons.Outlined.Security, contentDescription = null)
}

/**
 * Same 18.dp icon and 6.dp gap as the sign-in button content, so both buttons lay out alike.
 */
@Composable
internal fun RowScope.SaveNewPasswordContent() {
    UiIcon(Icons.Outlined.VerifiedUser, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    UiText("Save New Password")
}

@Composable
internal fun RowScope.SignOutInsteadContent() {
    UiText("Sign out instead")
}
