package com.example.onehealth.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.R
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.ui.LocalDarkTheme

// A service card on the home dashboard: tinted background, decoration, title, detail,
// service art (or the rescue logo in light theme) and the action button.
@Composable
private fun HomeDashboardPanel(
    service: HomeService,
    navigate: (HomeService) -> Unit
) {
    val dark = LocalDarkTheme.current
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(service.color.copy(alpha = if (dark) 0.22f else 0.10f), MaterialTheme.colorScheme.surface))),
        contentAlignment = Alignment.TopStart
    ) {
        // Placed before the Column so it draws behind the text.
        CardBackgroundDecoration(service.title, service.color)
        Column(
            Modifier
                .fillMaxSize()
                .padding(start = 7.7.dp, top = 7.7.dp, end = 7.7.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(3.5.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The size is chosen by exact title text: the two long titles get smaller sizes and
            // every other title gets 15.4sp. Renaming one of them drops it to the default size.
            UiText(
                service.title,
                color = if (dark) MaterialTheme.colorScheme.onSurface else service.color,
                fontSize = when (service.title) {
                    "Hospital & Clinic" -> 9.24.sp
                    "Pharmacy / Medical Shop" -> 8.09.sp
                    else -> 15.4.sp
                },
                fontWeight = FontWeight.Bold,
                lineHeight = 19.25.sp
            )
            UiText(service.detail, color = Brand.muted, fontSize = 9.24.sp, lineHeight = 13.09.sp)
            // Takes the leftover height, pinning the art and action to the bottom of the card.
            Spacer(Modifier.weight(1f))
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(3.5.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The logo replaces the art only in light theme; in dark theme this card uses
                // ServiceArt too. Both branches share height, offset and test tag so the layout
                // and tag lookup match either way.
                if (service.title == "Charity & Rescue" && !dark) {
                    Image(
                        painter = painterResource(R.drawable.myanmar_rescue_logo),
                        contentDescription = "Myanmar Rescue Organization",
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(64.dp)
                            .offset(y = (-6.4).dp)
                            .testTag("home-art-" + service.title),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    ServiceArt(
                        service.title,
                        service.color,
                        service.art,
                        Modifier
                            .fillMaxWidth()
                            .height(64.dp)
                            .offset(y = (-6.4).dp)
                            .testTag("home-art-" + service.title)
                    )
                }
                // Keyed on navigate and service, so the same click lambda is passed to HomeAction
                // across recompositions and is rebuilt only when either input changes.
                val action = remember(navigate, service) {
                    { navigate(service) }
                }
                // The rescue card's button uses a fixed colour instead of service.color.
                HomeAction(
                    service.action,
                    if (service.title == "Charity & Rescue") Color(0xFFAD4900) else service.color,
                    Modifier.height(36.dp).testTag("home-action-" + service.title),
                    action
                )
            }
        }
    }
}
