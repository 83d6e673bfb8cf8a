package com.example.onehealth.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.CompactLanguageSwitcher
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

object ComposableSingletonsRegistrationFlow {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts. Unlike the other icons here it has a
     * description, so screen readers announce it.
     */
    internal val `lambda$-1187636427`: @Composable () -> Unit = {
        UiIcon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "Previous step",
        )
    }

    internal val `lambda$516714443`: @Composable RowScope.() -> Unit = {
        UiText("Got it")
    }

    internal val `lambda$714282295`: @Composable () -> Unit = {
        UiText("Full name")
    }

    internal val `lambda$74313077`: @Composable () -> Unit = {
        UiIcon(Icons.Outlined.PersonOutline, null, Modifier, Brand.teal)
    }

    internal val `lambda$1920321146`: @Composable RowScope.() -> Unit = {
        UiText("Change phone number")
    }

    internal val `lambda$272391328`: @Composable () -> Unit = {
        UiText("Mobile number")
    }

    /**
     * translate = false keeps the number-format hint unchanged across languages.
     */
    internal val `lambda$-142656257`: @Composable () -> Unit = {
        UiText("09\u2026 or +959\u2026", translate = false)
    }

    internal val `lambda$-557703842`: @Composable () -> Unit = {
        UiIcon(Icons.Outlined.Phone, null, Modifier, Brand.teal)
    }

    /**
     * 14dp padding on all sides, with the icon and text both in Brand.orange and separated by 9dp.
     */
    internal val `lambda$-923766052`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            UiIcon(Icons.Outlined.Schedule, null, Modifier.size(20.dp), Brand.orange)
            Spacer(Modifier.width(9.dp))
            UiText("Phone verification pending",
                color = Brand.orange, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }

    /**
     * The RowScope receiver restricts this to Row-based slots.
     */
    internal val `lambda$94022038`: @Composable RowScope.() -> Unit = {
        CompactLanguageSwitcher(Modifier, false)
    }
}
