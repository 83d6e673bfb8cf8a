/*
 * Holds fixed composable slot contents for the YBS travel assistant screen: icons, labels, button
 * rows and an information card, each stored as a lambda value in a singleton object. An object's
 * vals are initialized once, so every caller gets the same lambda instance instead of a new one on
 * each composition. The lambdas with a RowScope receiver can only be invoked where a RowScope is
 * in scope, such as a button's content slot. The plain lambdas fit any composable slot. Every text
 * and icon here is drawn through UiText and UiIcon.
 */
package com.example.onehealth.accessibility

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

internal object ComposableSingletonsYbsTravelAssistantScreen {
  /**
   * Standalone icon slot that passes the description "Back", unlike the icons inside the button
   * rows below, which pass null.
   */
  internal val backIcon: @Composable () -> Unit = {
    UiIcon(Icons.Outlined.ArrowBack, "Back")
  }

  /**
   * Row content laid out as icon, then an 8dp gap, then the label. The speak and replay buttons
   * below follow the same layout.
   */
  internal val gpsButtonContent: @Composable RowScope.() -> Unit = {
    UiIcon(Icons.Outlined.MyLocation, null)
    Spacer(modifier = Modifier.width(8.dp))
    UiText("GPS Location \u1001\u103d\u1004\u1037\u103a\u1015\u103c\u102f\u101b\u1014\u103a")
  }

  /**
   * Text-only label with no receiver, so it can fill a plain composable slot.
   */
  internal val ybsRouteLabel: @Composable () -> Unit = {
    UiText("YBS \u101c\u102d\u102f\u1004\u103a\u1038\u1014\u1036\u1015\u102b\u1010\u103a / Route")
  }

  /**
   * Passes "Search" as its description, like the back icon.
   */
  internal val searchIcon: @Composable () -> Unit = {
    UiIcon(Icons.Outlined.Search, "Search")
  }

  /**
   * Uses the same icon, spacer and label layout as gpsButtonContent, with a volume icon.
   */
  internal val speakStatusButtonContent: @Composable RowScope.() -> Unit = {
    UiIcon(Icons.Outlined.VolumeUp, null)
    Spacer(modifier = Modifier.width(8.dp))
    UiText("\u1001\u101b\u102e\u1038\u1005\u1009\u103a Status \u1015\u103c\u1031\u102c\u101b\u1014\u103a")
  }

  /**
   * Uses the same three-part row with a replay icon. It has the longest label among the button
   * slots.
   */
  internal val replayButtonContent: @Composable RowScope.() -> Unit = {
    UiIcon(Icons.Outlined.Replay, null)
    Spacer(modifier = Modifier.width(8.dp))
    UiText("\u1014\u1031\u102c\u1000\u103a\u1006\u102f\u1036\u1038\u100a\u103d\u103e\u1014\u103a\u1000\u103c\u102c\u1038\u1001\u103b\u1000\u103a \u1015\u103c\u1014\u103a\u1015\u103c\u1031\u102c\u101b\u1014\u103a")
  }

  /**
   * Information card filling the full width, with 14dp padding on every side and its three texts
   * start-aligned and spaced 6dp apart.
   */
  internal val ybsInfoContent: @Composable () -> Unit = {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(14.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
      horizontalAlignment = Alignment.Start
    ) {
      // Heading line, set apart from the lines below only by bold weight.
      UiText(
        "\u1019\u103b\u1000\u103a\u1014\u103e\u102c\u1015\u103c\u1004\u103a \u1019\u1000\u103c\u100a\u1037\u103a\u1018\u1032 \u1001\u101b\u102e\u1038\u1005\u1009\u103a\u1005\u1031\u102c\u1004\u1037\u103a\u1000\u103c\u100a\u1037\u103a\u101b\u1014\u103a",
        fontWeight = FontWeight.Bold
      )
      // Body line tinted with Brand.muted, at the default size.
      UiText(
        "YBS \u101c\u102d\u102f\u1004\u103a\u1038\u101b\u103d\u1031\u1038\u1015\u103c\u102e\u1038\u1014\u1031\u102c\u1000\u103a \u101c\u1000\u103a\u101b\u103e\u102d\u1019\u103e\u1010\u103a\u1010\u102d\u102f\u1004\u103a\u104a \u1014\u1031\u102c\u1000\u103a\u1019\u103e\u1010\u103a\u1010\u102d\u102f\u1004\u103a\u1014\u1032\u1037 \u101c\u1019\u103a\u1038\u1000\u103c\u1031\u102c\u1004\u103a\u1038\u1019\u103e \u101c\u103d\u1032\u101e\u103d\u102c\u1038\u1019\u103e\u102f\u1000\u102d\u102f GPS \u1014\u1032\u1037 Offline \u1005\u1031\u102c\u1004\u1037\u103a\u1000\u103c\u100a\u1037\u103a\u1015\u1031\u1038\u1015\u102b\u1019\u101a\u103a\u104b",
        color = Brand.muted
      )
      // Smallest line on the card, at 11sp in the theme's error color, which separates it from the
      // muted body above.
      UiText(
        "YBS route snapshot \u101e\u100a\u103a \u1015\u103c\u1031\u102c\u1004\u103a\u1038\u101c\u1032\u1014\u102d\u102f\u1004\u103a\u101e\u1031\u102c\u1000\u103c\u1031\u102c\u1004\u1037\u103a \u1021\u1000\u103c\u1036\u1015\u103c\u102f\u101c\u1019\u103a\u1038\u100a\u103d\u103e\u1014\u103a\u1021\u1016\u103c\u1005\u103a\u101e\u102c \u101e\u102f\u1036\u1038\u1015\u102b\u104b",
        color = MaterialTheme.colorScheme.error,
        fontSize = 11.sp
      )
    }
  }

  /**
   * Row content with text only, unlike the other row slots, which put an icon and an 8dp spacer
   * before the label.
   */
  internal val ybsButtonContent: @Composable RowScope.() -> Unit = {
    UiText("YBS \u101c\u1019\u103a\u1038\u1000\u103c\u1031\u102c\u1004\u103a\u1038 \u1015\u103c\u1014\u103a\u101b\u103d\u1031\u1038\u101b\u1014\u103a")
  }
}
