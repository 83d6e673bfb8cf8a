/*
 * Fixed pieces of the disaster mesh screen's UI, each stored as a composable lambda built once and
 * reused wherever a button, icon or list slot needs it. Most are RowScope lambdas that lay out a
 * leading icon, a fixed-width spacer and a label. None of them reads parameters or state, so each
 * one renders the same way every time, and content that must change with the mesh state cannot be
 * placed here. Tints come from the Mesh color values and Brand.muted.
 */
package com.example.onehealth.emergency

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

/** Static composable content shared by the disaster mesh screen. */
internal object ComposableSingletonsDisasterMeshScreen {
    /**
     * This icon is the lambda's only content, so it carries its own "Back" content description for
     * accessibility services.
     */
    val backIcon: @Composable () -> Unit = {
        UiIcon(
            icon = Icons.Outlined.ArrowBack,
            contentDescription = "Back",
            tint = MeshNavy,
        )
    }

    /**
     * The RowScope receiver means this can only be invoked inside a Row-scoped slot, such as a
     * button's content. The icon passes a null description because the "Start Mesh" label beside
     * it already names the action.
     */
    val startMeshButtonContent: @Composable RowScope.() -> Unit = {
        UiIcon(Icons.Outlined.Sensors, null)
        Spacer(Modifier.width(7.dp))
        UiText("Start Mesh")
    }

    /**
     * Same icon, spacer and label layout as the start button, but the icon is tinted red.
     */
    val stopMeshButtonContent: @Composable RowScope.() -> Unit = {
        UiIcon(Icons.Outlined.StopCircle, null, tint = MeshRed)
        Spacer(Modifier.width(7.dp))
        UiText("Stop")
    }

    val updateGpsButtonContent: @Composable RowScope.() -> Unit = {
        UiIcon(Icons.Outlined.MyLocation, null, tint = MeshBlue)
        Spacer(Modifier.width(7.dp))
        UiText("Update GPS")
    }

    /**
     * The voice-note pair uses an 8 dp gap, while the mesh and GPS buttons use 7 dp.
     */
    val recordVoiceNoteButtonContent: @Composable RowScope.() -> Unit = {
        UiIcon(Icons.Outlined.Mic, null)
        Spacer(Modifier.width(8.dp))
        UiText("Record Voice Note")
    }

    val stopAndSendButtonContent: @Composable RowScope.() -> Unit = {
        UiIcon(Icons.Outlined.StopCircle, null)
        Spacer(Modifier.width(8.dp))
        UiText("Stop & Send")
    }

    /**
     * Alignment.Top keeps the info icon level with the first line when the long disclaimer wraps
     * over several lines.
     */
    val disclaimerContent: @Composable () -> Unit = {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
            UiIcon(Icons.Outlined.Info, null, tint = MeshBlue)
            Spacer(Modifier.width(8.dp))
            UiText(
                "This is a local disaster relay, not a replacement for official emergency services. " +
                    "Messages travel only when OneHealth devices come within radio range. Locally-created " +
                    "SOS requests are also queued for normal backend sync when internet returns.",
                fontSize = 9.5.sp,
                lineHeight = 13.sp,
                color = MeshNavy,
            )
        }
    }

    /**
     * Both the icon and the label are tinted red, with the icon fixed at 18 dp and the text at 10
     * sp.
     */
    val clearButtonContent: @Composable RowScope.() -> Unit = {
        UiIcon(Icons.Outlined.DeleteSweep, null, modifier = Modifier.size(18.dp), tint = MeshRed)
        Spacer(Modifier.width(4.dp))
        UiText("Clear", color = MeshRed, fontSize = 10.sp)
    }

    /**
     * spacedBy(8.dp) puts gaps only between the icon and the two text lines, not at the edges. The
     * outer 24 dp padding gives the edge spacing.
     */
    val emptyMessagesContent: @Composable () -> Unit = {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            UiIcon(Icons.Outlined.Hub, null, modifier = Modifier.size(32.dp), tint = MeshTeal)
            UiText("No offline messages yet", color = MeshNavy, fontWeight = FontWeight.Bold)
            UiText("Start Mesh on two phones to test SOS, text and relay.", color = Brand.muted, fontSize = 10.sp)
        }
    }

    val messagePlaceholder: @Composable () -> Unit = {
        UiText("Type a message for nearby OneHealth users…")
    }

    val sendOfflineButtonContent: @Composable RowScope.() -> Unit = {
        UiIcon(Icons.Outlined.Send, null)
        Spacer(Modifier.width(8.dp))
        UiText("Send Offline")
    }

    /**
     * Unlike the icons inside labelled buttons, this icon has no text beside it in the lambda, so
     * it supplies the "Play" description itself.
     */
    val playIcon: @Composable () -> Unit = {
        UiIcon(Icons.Outlined.PlayArrow, contentDescription = "Play", tint = MeshBlue)
    }
}
