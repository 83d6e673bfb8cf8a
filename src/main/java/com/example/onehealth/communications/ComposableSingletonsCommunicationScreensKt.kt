/*
 * Keeps ready-made composable lambdas for the communication screens as fields of one object, so
 * each lambda is built once and can be passed straight into slot parameters. Text entries hand bi
 * an English string plus an escaped alternate, and set translate = false on UiText. Icon entries
 * set a content description or null, and most set a tint. The fields hold no state and need no
 * call order.
 */
package com.example.onehealth.communications

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

// Shared composable content (button labels, icons, notices) used by the communication screens.
object ComposableSingletonsCommunicationScreensKt {

    /**
     * The RowScope receiver means this lambda can only run inside a row-scoped slot, matching
     * parameters typed RowScope.() -> Unit such as Material button content. declineLabel,
     * openMapContent and closeLabel share that shape.
     */
    internal val acceptLabel: @Composable RowScope.() -> Unit = {
        UiText(bi("Accept", "\u101c\u1000\u103a\u1001\u1036\u1019\u100a\u103a"), translate = false)
    }

    internal val declineLabel: @Composable RowScope.() -> Unit = {
        UiText(bi("Decline", "\u1004\u103c\u1004\u103a\u1038\u1015\u101a\u103a\u1019\u100a\u103a"), translate = false)
    }

    /**
     * Plain () -> Unit lambdas like this one fit slots that take no receiver. The back arrow is
     * tinted with Brand.ink rather than the CommsTeal used by the call and location icons.
     */
    internal val backIcon: @Composable () -> Unit = {
        UiIcon(Icons.Outlined.ArrowBack, "Back", tint = Brand.ink)
    }

    internal val voiceCallIcon: @Composable () -> Unit = {
        UiIcon(Icons.Outlined.Call, "Voice call", tint = CommsTeal)
    }

    internal val videoCallIcon: @Composable () -> Unit = {
        UiIcon(Icons.Outlined.Videocam, "Video call", tint = CommsTeal)
    }

    /**
     * The modifier, the CommsMuted colour and the 9.5.sp size are passed by position, so they rely
     * on UiText's parameter order. The 10.dp padding spaces the notice on all four sides.
     */
    internal val archivedNotice: @Composable () -> Unit = {
        UiText(
            bi(
                "This conversation is archived. You can review previous messages, but new messages and calls are disabled.",
                "\u1024\u1005\u1000\u102c\u1038\u1015\u103c\u1031\u102c\u1001\u1014\u103a\u1038\u1000\u102d\u102f \u1019\u103e\u1010\u103a\u1010\u1019\u103a\u1038\u1021\u1016\u103c\u1005\u103a \u101e\u102d\u1019\u103a\u1038\u1011\u102c\u1038\u1015\u102b\u101e\u100a\u103a\u104b \u101a\u1001\u1004\u103a\u1005\u102c\u1019\u103b\u102c\u1038\u1000\u102d\u102f \u1000\u103c\u100a\u1037\u103a\u1014\u102d\u102f\u1004\u103a\u101e\u1031\u102c\u103a\u101c\u100a\u103a\u1038 \u1005\u102c\u1021\u101e\u1005\u103a\u1015\u102d\u102f\u1037\u1001\u103c\u1004\u103a\u1038\u1014\u103e\u1004\u1037\u103a \u1001\u1031\u102b\u103a\u1006\u102d\u102f\u1001\u103c\u1004\u103a\u1038\u1000\u102d\u102f \u1015\u102d\u1010\u103a\u1011\u102c\u1038\u1015\u102b\u101e\u100a\u103a\u104b"
            ),
            Modifier.padding(10.dp),
            CommsMuted,
            9.5.sp,
            translate = false
        )
    }

    internal val sendIcon: @Composable () -> Unit = {
        UiIcon(Icons.Outlined.Send, "Send")
    }

    /**
     * The icon's content description is null because the Open Map text beside it carries the
     * meaning. The 5.dp spacer separates the 17.dp icon from that label inside the row.
     */
    internal val openMapContent: @Composable RowScope.() -> Unit = {
        UiIcon(Icons.Outlined.Map, null, Modifier.size(17.dp))
        Spacer(Modifier.width(5.dp))
        UiText(bi("Open Map", "\u1019\u103c\u1031\u1015\u102f\u1036\u1016\u103d\u1004\u1037\u103a\u1019\u100a\u103a"), translate = false)
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        UiText(bi("Close", "\u1015\u102d\u1010\u103a\u1019\u100a\u103a"), translate = false)
    }

    internal val locationIcon: @Composable () -> Unit = {
        UiIcon(Icons.Outlined.LocationOn, null, tint = CommsTeal)
    }

    /**
     * Only this label sets fontWeight, passing Bold by name and leaving the other UiText
     * parameters at their defaults.
     */
    internal val sharedLocationTitle: @Composable () -> Unit = {
        UiText(
            bi("Shared Location", "\u1019\u103b\u103e\u101d\u1031\u1011\u102c\u1038\u101e\u1031\u102c \u1010\u100a\u103a\u1014\u1031\u101b\u102c"),
            fontWeight = FontWeight.Bold,
            translate = false
        )
    }
}
