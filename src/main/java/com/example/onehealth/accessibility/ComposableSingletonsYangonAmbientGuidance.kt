/*
 * Holds fixed composable lambdas for a READY badge and four button bodies, all built from the
 * UiIcon and UiText helpers. Each RowScope lambda lays out an icon, a spacer gap and a label, so
 * it can serve as a button's row content. Because these are vals on an object, every caller reuses
 * the same lambda instance.
 */
package com.example.onehealth.accessibility

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DirectionsBus
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

object ComposableSingletonsYangonAmbientGuidance {
  /**
   * Takes no receiver, so it can go in any slot. It renders one short teal label, 10sp bold,
   * padded 8dp by 4dp.
   */
  internal val readyBadgeContent: @Composable() (() -> Unit) = @Composable {
    UiText(text = "READY", modifier=Modifier.padding(horizontal = 8.dp, vertical=
        4.dp), color=Brand.teal, fontSize=10.sp, fontWeight=FontWeight.Bold)
  }


  internal val whereAmIButtonContent: @Composable() (RowScope.() -> Unit) = @Composable {
    UiIcon(Icons.Outlined.MyLocation, contentDescription=null)
    androidx.compose.foundation.layout.Spacer(modifier=Modifier.width(8.dp))
    // The icon passes no content description, leaving this label as the only text the row carries.
    UiText(text="Where am I? \u00b7 \u1021\u1001\u102f\u1018\u101a\u103a\u101b\u1031\u102c\u1000\u103a\u1014\u1031\u101c\u1032")
  }


  /**
   * This body uses 12sp text with at most two lines and a 5dp gap, a more compact layout than the
   * 8dp-gap buttons.
   */
  internal val repeatButtonContent: @Composable() (RowScope.() -> Unit) = @Composable {
    UiIcon(Icons.Outlined.Replay, contentDescription=null)
    androidx.compose.foundation.layout.Spacer(modifier=Modifier.width(5.dp))
    UiText(text="ပြန်ပြောပါ", fontSize=12.sp, maxLines=2)
  }


  internal val nearestStopButtonContent: @Composable() (RowScope.() -> Unit) = @Composable {
    UiIcon(Icons.Outlined.DirectionsBus, contentDescription=null)
    androidx.compose.foundation.layout.Spacer(modifier=Modifier.width(5.dp))
    // This body repeats the compact layout of the repeat button: a 5dp gap and 12sp text that
    // wraps to no more than two lines.
    UiText(text="YBS မှတ်တိုင်", fontSize=12.sp, maxLines=2)
  }


  /**
   * This body follows the where-am-I layout: an 8dp gap and the default UiText size with no line
   * limit.
   */
  internal val nearestHospitalButtonContent: @Composable() (RowScope.() -> Unit) = @Composable {
    UiIcon(Icons.Outlined.LocalHospital, contentDescription=null)
    androidx.compose.foundation.layout.Spacer(modifier=Modifier.width(8.dp))
    UiText(text="အနီးဆုံး ဆေးရုံ / ဆေးခန်း")
  }

}
