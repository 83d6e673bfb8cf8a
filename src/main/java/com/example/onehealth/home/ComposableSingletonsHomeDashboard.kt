/*
 * Holds reusable composable lambdas for the home dashboard, stored as object-level values so each
 * call site gets the same lambda instance. It covers three icon slots tinted through UiIcon, a
 * welcome banner row, and the preview content. The preview path runs from dashboardPreviewContent
 * into a white full-screen Surface, which renders dashboardPreviewColumnContent, which in turn
 * calls HomeDashboard with fixed sample arguments.
 */
package com.example.onehealth.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

internal object ComposableSingletonsHomeDashboard {
    internal val notificationsIcon: @Composable () -> Unit = @Composable {
        UiIcon(
            imageVector = Icons.Outlined.NotificationsNone,
            contentDescription = "Notifications",
            colorValue = Brand.ink,
        )
    }

    internal val smartContactCardIcon: @Composable () -> Unit = @Composable {
        UiIcon(
            imageVector = Icons.Outlined.QrCode2,
            contentDescription = "Smart Contact Card",
            modifier = Modifier.size(17.71.dp),
            colorValue = Brand.ink,
        )
    }

    /**
     * No colorValue is passed here, so this icon takes UiIcon's default tint, unlike the two
     * Brand.ink icons above.
     */
    internal val clearSearchIcon: @Composable () -> Unit = @Composable {
        UiIcon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "Clear search",
            modifier = Modifier.size(10.78.dp),
        )
    }

    /**
     * The banner lays out as fixed art, flexible text, fixed art; the two art boxes take 44dp and
     * 73dp, and 10dp of padding sits on every side of the row.
     */
    internal val welcomeBannerContent: @Composable () -> Unit = @Composable {
        Row(
            Modifier.padding(10.dp),
            Arrangement.Start,
            Alignment.Companion.CenterVertically,
        ) {
            // The four-integer list goes to ReferenceArt unchanged, together with the 44 by 53 dp
            // box to draw it in.
            ReferenceArt(
                listOf(83, 1520, 90, 106),
                Modifier.width(44.dp).height(53.dp),
            )
            // weight(1f) lets this text column take whatever row width the two fixed art boxes
            // leave over; weight is only available inside the Row scope.
            Column(
                Modifier.weight(1f).padding(horizontal = 8.dp),
                Arrangement.spacedBy(6.dp),
                Alignment.Companion.Start,
            ) {
                UiText(
                    value = "OneHealth is here for you!",
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Companion.Bold,
                )
                UiText(
                    value = "All your health needs in one place. Stay healthy, stay safe.",
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            }
            ReferenceArt(
                listOf(556, 1506, 167, 138),
                Modifier.width(73.dp).height(76.dp),
            )
        }
    }

    internal val dashboardPreviewColumnContent: @Composable () -> Unit = @Composable {
        // Because padding comes after verticalScroll in the chain, the 16dp inset sits inside the
        // scrollable content and scrolls with it.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            Arrangement.spacedBy(12.dp),
            Alignment.Companion.Start,
        ) {
            // The arguments are positional, so they have to stay in the order of HomeDashboard's
            // parameters; the two empty lambdas do nothing when invoked.
            HomeDashboard(
                "Test User",
                "Yangon",
                0,
                {},
                {},
            )
        }
    }

    internal val dashboardPreviewContent: @Composable () -> Unit = @Composable {
        // dashboardPreviewColumnContent is passed as the Surface content, so the preview is that
        // scrollable column drawn over a white background.
        Surface(Modifier.fillMaxSize(), color = Color.White, content = dashboardPreviewColumnContent)
    }
}
