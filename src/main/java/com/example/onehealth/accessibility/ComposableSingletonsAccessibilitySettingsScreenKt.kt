/*
 * Builds the fixed pieces of an accessibility settings screen, such as a back icon, two info cards
 * and five icon-plus-label rows, and stores each one as a composable lambda field inside a single
 * object. Because each lambda is created once per object, the screen gets the same instance on
 * every recomposition. Each internal field just calls one private composable. The fields share no
 * state and need no call order. All text goes through UiText and all icons through UiIcon.
 */
package com.example.onehealth.accessibility

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.DirectionsBus
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Emergency
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

// Shared composable content used by the accessibility settings screen.
object ComposableSingletonsAccessibilitySettingsScreen {
    /**
     * Gives "Back" as the content description, so a screen reader announces this icon. The row
     * label icons below pass null instead.
     */
    internal val backIcon: @Composable () -> Unit = { BackIcon() }

    internal val accessibilityModeIntro: @Composable () -> Unit = { AccessibilityModeIntro() }

    /**
     * The RowScope receiver means these lambdas can only run inside a row scope, such as a Row or
     * a Material Button's content slot, which lays out the icon, spacer and text side by side.
     */
    internal val voiceSetupLabel: @Composable RowScope.() -> Unit = { VoiceSetupLabel() }

    internal val voiceTestLabel: @Composable RowScope.() -> Unit = { VoiceTestLabel() }

    internal val directionMapLabel: @Composable RowScope.() -> Unit = { DirectionMapLabel() }

    internal val travelAssistantLabel: @Composable RowScope.() -> Unit = { TravelAssistantLabel() }

    internal val emergencyAssistLabel: @Composable RowScope.() -> Unit = { EmergencyAssistLabel() }

    internal val talkBackSupportInfo: @Composable () -> Unit = { TalkBackSupportInfo() }

    @Composable
    private fun BackIcon() {
        UiIcon(Icons.Outlined.ArrowBack, "Back")
    }

    @Composable
    private fun AccessibilityModeIntro() {
        // The card pads its content by 14dp and puts 8dp between the bold heading and the body
        // text.
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            UiText("OneHealth Accessibility Mode", fontWeight = FontWeight.Bold)
            // Brand.muted draws the body text in a softer colour than the bold heading above it.
            UiText(
                "\u101c\u1000\u103a\u101b\u103e\u102d OneHealth UI \u1000\u102d\u102f \u1019\u1015\u103c\u1031\u102c\u1004\u103a\u1038\u1018\u1032 TalkBack, \u1019\u103c\u1014\u103a\u1019\u102c\u1021\u101e\u1036\u101c\u1019\u103a\u1038\u100a\u103d\u103e\u1014\u103a, vibration \u1014\u1032\u1037 offline direction \u1010\u102d\u102f\u1037\u1000\u102d\u102f \u1011\u1015\u103a\u1015\u1031\u102b\u1004\u103a\u1038\u101e\u102f\u1036\u1038\u1014\u102d\u102f\u1004\u103a\u1015\u102b\u1010\u101a\u103a\u104b",
                color = Brand.muted
            )
        }
    }

    @Composable
    private fun VoiceSetupLabel() {
        // A null content description marks the icon as decorative, so TalkBack reads only the text
        // label beside it.
        UiIcon(Icons.Outlined.Download, null)
        // A fixed 8dp gap separates icon and text. Every label row uses the same spacing.
        Spacer(Modifier.width(8.dp))
        UiText("Offline Myanmar Voice Setup")
    }

    @Composable
    private fun VoiceTestLabel() {
        UiIcon(Icons.Outlined.PlayArrow, null)
        Spacer(Modifier.width(8.dp))
        UiText("\u1021\u101e\u1036 \u1005\u1019\u103a\u1038\u101e\u1015\u103a\u101b\u1014\u103a")
    }

    @Composable
    private fun DirectionMapLabel() {
        UiIcon(Icons.Outlined.Navigation, null)
        Spacer(Modifier.width(8.dp))
        UiText("Offline Direction Map")
    }

    @Composable
    private fun TravelAssistantLabel() {
        UiIcon(Icons.Outlined.DirectionsBus, null)
        Spacer(Modifier.width(8.dp))
        UiText("YBS Travel Assistant")
    }

    @Composable
    private fun EmergencyAssistLabel() {
        UiIcon(Icons.Outlined.Emergency, null)
        Spacer(Modifier.width(8.dp))
        // This label is the only row label drawn in bold, which sets the emergency action apart
        // from the others.
        UiText("Blind Emergency Assist", fontWeight = FontWeight.Bold)
    }

    @Composable
    private fun TalkBackSupportInfo() {
        // Uses the same padded column as the intro card, but with 6dp vertical spacing instead of
        // 8dp.
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            UiText("TalkBack Support", fontWeight = FontWeight.Bold)
            UiText(
                "Button, icon, tab \u1014\u1032\u1037 action \u1019\u103b\u102c\u1038\u1000\u102d\u102f screen reader \u1016\u1010\u103a\u1014\u102d\u102f\u1004\u103a\u1021\u1031\u102c\u1004\u103a semantics labels \u1010\u1016\u103c\u100a\u103a\u1038\u1016\u103c\u100a\u103a\u1038 lock \u101c\u102f\u1015\u103a\u101e\u103d\u102c\u1038\u1015\u102b\u1019\u101a\u103a\u104b UI \u1021\u1015\u103c\u1004\u103a\u1021\u1006\u1004\u103a\u1000\u102d\u102f \u1019\u1015\u103c\u1031\u102c\u1004\u103a\u1038\u1015\u102b\u104b",
                color = Brand.muted
            )
        }
    }
}
