package com.example.onehealth.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.ui.LocalDarkTheme

/**
 * The service title doubles as the navigation route string.
 */
private fun openService(navigate: (String) -> Unit, service: HomeService) = navigate(service.title)

// Transportation card: tinted gradient background, text column on the left, service art on the right.
@Composable
private fun TransportationCard(blue: Color, navigate: (String) -> Unit) {
    Box(
        Modifier.fillMaxWidth().background(
            Brush.linearGradient(listOf(blue.copy(alpha = 0.16f), MaterialTheme.colorScheme.surface))
        )
    ) {
        // Box draws children in order, so this decoration sits under the Row's content.
        CardBackgroundDecoration("Transportation", blue)
        Row(
            Modifier.fillMaxWidth().heightIn(min = 101.64.dp).padding(7.7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weights 1 and 1.2 split the row's width: the text gets 1/2.2 (about 45%), the art
            // about 55%.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.85.dp)) {
                TransportationText(blue, navigate)
            }
            ServiceArt(
                "Transportation",
                blue,
                listOf(437, 839, 350, 148),
                Modifier.weight(1.2f).height(86.24.dp).offset(y = (-2.624).dp)
            )
        }
    }
}

@Composable
private fun ColumnScope.TransportationText(blue: Color, navigate: (String) -> Unit) {
    // In dark theme the title uses onSurface instead of blue; light theme keeps blue.
    val titleColor = if (LocalDarkTheme.current) MaterialTheme.colorScheme.onSurface else blue
    UiText("Transportation", color = titleColor, fontSize = 15.4.sp, fontWeight = FontWeight.Bold, lineHeight = 18.48.sp)
    UiText("Medical transportation and ambulance", fontSize = 9.24.sp, lineHeight = 13.09.sp)
    // Remembering keyed on navigate keeps the same click lambda between recompositions; a new
    // navigate rebuilds it.
    val openTransportation = remember(navigate) {
        { navigate("Transportation") }
    }
    // Offset moves the button down 6dp when drawn without changing the measured column height.
    HomeAction("Plan trip", blue, Modifier.widthIn(max = 106.26.dp).offset(y = 6.dp), openTransportation)
}

private fun openTransportation(navigate: (String) -> Unit) = navigate("Transportation")

@Composable
private fun RowScope.HomeSectionHeaderOptionalAction(blue: Color) {
    UiText("See All", color = blue, fontSize = 10.sp)
    UiIcon(Icons.Outlined.ChevronRight, null, Modifier.size(15.dp), blue)
}

private fun openAllServices(navigate: (String) -> Unit) = navigate("All services")
