/*
 * Holds the composable lambdas for the registration flow: the back icon, button contents, name and
 * phone field labels and icons, a pending-verification note and the language switcher content.
 * Several of them repeat lambdas in the login screen object but are separate instances, so editing
 * a text or icon here leaves the login screen unchanged. RowScope lambdas go into row-based button
 * slots, and the rest go into plain slots.
 */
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
     * Across both objects, only this icon gets a content description; the others pass null.
     */
    internal val previousStepIcon: @Composable () -> Unit = {
        UiIcon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "Previous step",
        )
    }

    internal val gotItButtonContent: @Composable RowScope.() -> Unit = {
        UiText("Got it")
    }

    internal val fullNameLabel: @Composable () -> Unit = {
        UiText("Full name")
    }

    internal val fullNameLeadingIcon: @Composable () -> Unit = {
        UiIcon(Icons.Outlined.PersonOutline, null, Modifier, Brand.teal)
    }

    internal val changePhoneNumberButtonContent: @Composable RowScope.() -> Unit = {
        UiText("Change phone number")
    }

    internal val mobileNumberLabel: @Composable () -> Unit = {
        UiText("Mobile number")
    }

    /**
     * This format hint passes translate = false, unlike the surrounding labels.
     */
    internal val mobileNumberPlaceholder: @Composable () -> Unit = {
        UiText("09\u2026 or +959\u2026", translate = false)
    }

    internal val mobileNumberLeadingIcon: @Composable () -> Unit = {
        UiIcon(Icons.Outlined.Phone, null, Modifier, Brand.teal)
    }

    /**
     * A full-width row with 14dp inner padding, with the icon vertically centred against the text.
     */
    internal val phoneVerificationPendingNote: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Orange on the icon and text sets this note apart from the teal field icons.
            UiIcon(Icons.Outlined.Schedule, null, Modifier.size(20.dp), Brand.orange)
            Spacer(Modifier.width(9.dp))
            UiText("Phone verification pending",
                color = Brand.orange, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }

    /**
     * The switcher gets a bare Modifier and false as its second argument.
     */
    internal val languageSwitcherContent: @Composable RowScope.() -> Unit = {
        CompactLanguageSwitcher(Modifier, false)
    }
}
