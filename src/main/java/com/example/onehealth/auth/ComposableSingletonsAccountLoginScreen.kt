/*
 * Holds reusable composable lambdas for the account login screen: teal icons, field labels, a
 * phone placeholder and button contents. Each is built once as an object property, so callers pass
 * the same instance into slot parameters instead of writing a new lambda at each call site. Plain
 * slots are typed () -> Unit, while button contents take a RowScope receiver so their children
 * line up in a row. The tile lambda reads the icon lambda only when it composes, so the two render
 * together as one badge.
 */
package com.example.onehealth.auth

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

object ComposableSingletonsAccountLoginScreen {
    internal val personIcon: @Composable () -> Unit = {
        UiIcon(Icons.Outlined.PersonOutline, null, Modifier, Brand.teal)
    }

    internal val accountCircleIcon: @Composable () -> Unit = {
        UiIcon(Icons.Outlined.AccountCircle, null, Modifier, Brand.teal)
    }

    internal val phoneIcon: @Composable () -> Unit = {
        UiIcon(Icons.Outlined.Phone, null, Modifier, Brand.teal)
    }

    internal val lockIcon: @Composable () -> Unit = {
        UiIcon(Icons.Outlined.Lock, null, Modifier, Brand.teal)
    }

    /**
     * Draws nothing, so it can fill a required composable slot without adding any UI.
     */
    internal val emptyContent: @Composable () -> Unit = {
    }

    internal val healthAndSafetyIcon: @Composable () -> Unit = {
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.Center
        ) {
            // Surface lays out its content with the tile's 92dp as a minimum size, so this Box
            // stretches to 92dp and centring leaves 17dp around the 58dp icon on each side.
            UiIcon(Icons.Outlined.HealthAndSafety, null, Modifier.size(58.dp), Brand.teal)
        }
    }

    internal val healthAndSafetyTile: @Composable () -> Unit = {
        Box(modifier = Modifier, contentAlignment = Alignment.Center) {
            // The background is the brand teal at 12% opacity, a light tint behind the
            // full-strength icon.
            Surface(
                modifier = Modifier.size(92.dp),
                shape = RoundedCornerShape(29.dp),
                color = Brand.teal.copy(alpha = 0.12f),
                content = healthAndSafetyIcon
            )
        }
    }

    /**
     * The icon, a 9dp gap and bold text sit side by side in the row.
     */
    internal val vehicleLoginButtonContent: @Composable RowScope.() -> Unit = {
        UiIcon(Icons.Outlined.QrCodeScanner, null, Modifier.size(20.dp), Brand.teal)
        Spacer(Modifier.width(9.dp))
        UiText("Vehicle Login", fontWeight = FontWeight.Bold)
    }

    /**
     * Padding comes before size, so the icon draws at 21dp inside a 37dp footprint (8 + 21 + 8).
     */
    internal val smartphoneIcon: @Composable () -> Unit = {
        UiIcon(Icons.Outlined.Smartphone, null, Modifier.padding(8.dp).size(21.dp), Brand.teal)
    }

    internal val devicesIcon: @Composable () -> Unit = {
        UiIcon(Icons.Outlined.Devices, null, Modifier.size(26.dp), Brand.teal)
    }

    /**
     * Uses Text rather than UiText, at 11sp, and takes its colour from the theme's error colour.
     */
    internal val removeButtonContent: @Composable RowScope.() -> Unit = {
        Text("Remove", color = MaterialTheme.colorScheme.error, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    internal val usernameLabel: @Composable () -> Unit = {
        UiText("Username")
    }

    internal val fullNameLabel: @Composable () -> Unit = {
        UiText("Full name")
    }

    internal val mobileNumberLabel: @Composable () -> Unit = {
        UiText("Mobile number")
    }

    /**
     * Unlike the labels, this number-format hint passes translate = false.
     */
    internal val mobileNumberPlaceholder: @Composable () -> Unit = {
        UiText("09\u2026 or +959\u2026", translate = false)
    }

    internal val passwordLabel: @Composable () -> Unit = {
        UiText("Password")
    }
}
