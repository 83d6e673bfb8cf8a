/*
 * Holds composable lambdas as fields of one object, so each lambda is built once, when the object
 * is first used, and every access returns that same instance. Each field only forwards to its
 * matching body function, which is where the drawing happens.
 */
package com.example.onehealth.emergency

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

// Cached composable lambdas used by the emergency team screens.
public object `ComposableSingletons$EmergencyTeamScreensKt` {
  // COMPOSABLE Singletons
  internal val `lambda$_1128127447`: @Composable () -> Unit = { lambda1128127447Body() }

  /**
   * Lambdas with no receiver fit any slot typed as a plain composable with no arguments. Being
   * internal, they can be read only from this module.
   */
  internal val `lambda$_1639267091`: @Composable () -> Unit = { lambda1639267091Body() }

  internal val `lambda$_1011761523`: @Composable () -> Unit = { lambda1011761523Body() }

  internal val `lambda$_1104883144`: @Composable () -> Unit = { lambda1104883144Body() }

  internal val `lambda$_1162092789`: @Composable () -> Unit = { lambda1162092789Body() }

  internal val `lambda$_1022809946`: @Composable () -> Unit = { lambda1022809946Body() }

  internal val `lambda$_1053019902`: @Composable () -> Unit = { lambda1053019902Body() }

  internal val `lambda$_1477340231`: @Composable () -> Unit = { lambda1477340231Body() }

  internal val `lambda$_1611044294`: @Composable () -> Unit = { lambda1611044294Body() }

  internal val `lambda$_101572867`: @Composable () -> Unit = { lambda101572867Body() }

  /**
   * From here on, the lambdas take RowScope as receiver, so they can only be passed where a
   * RowScope is supplied, such as a Row's content.
   */
  internal val `lambda$_1420460718`: @Composable RowScope.() -> Unit = { lambda1420460718Body() }

  internal val `lambda$_1575691672`: @Composable RowScope.() -> Unit = { lambda1575691672Body() }

  internal val `lambda$_1598915529`: @Composable RowScope.() -> Unit = { lambda1598915529Body() }

  internal val `lambda$_1155270852`: @Composable RowScope.() -> Unit = { lambda1155270852Body() }

  /**
   * This lambda, like the others, captures nothing, so reusing the one instance across calls does
   * not change what it shows.
   */
  internal val `lambda$_1639985182`: @Composable RowScope.() -> Unit = { lambda1639985182Body() }
}
