/*
 * Holds ready-made composable lambdas that supply icons and button labels for a requests screen,
 * each created once as a value and passed wherever a content or icon slot is expected. Lambdas
 * typed with a RowScope receiver must be run inside a Row-based slot, such as a button's content,
 * which lays their children out left to right. The lambdas keep no state and depend on no call
 * order; each reads colors from MaterialTheme, fixed white, or RequestsTeal at composition time.
 */
package com.example.onehealth.requests

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

/**
 * Silences unused-declaration warnings for this object and its members.
 */
@Suppress("unused")
object ComposableSingletons {
    /**
     * Members are reached by the qualified path, for example
     * ComposableSingletons.MyRequestsScreenKt.backIcon.
     */
    object MyRequestsScreenKt {

        /**
         * Has no receiver, so it fits icon slots that give no RowScope; the "Back" description is
         * what accessibility services announce.
         */
        val backIcon: @Composable () -> Unit = {
            UiIcon(
                imageVector = Icons.Outlined.ArrowBack,
                contentDescription = "Back",
                modifier = Modifier.size(25.dp),
                tint = MaterialTheme.colorScheme.onSurface
            )
        }
        /**
         * The RowScope receiver only makes the type match a button's content slot; the body uses
         * no RowScope members.
         */
        val cancelTextButton:@Composable RowScope.() -> Unit = {
            UiText(text = "Cancel")
        }
        val retrySyncButton:@Composable RowScope.() -> Unit = {
            UiText(text = "Retry sync")
        }
        /**
         * The Row places icon, a 6 dp gap, then the label; the icon has a null description because
         * the "Edit" text already names the action. White tint and text assume a dark filled
         * button behind them.
         */
        val editButtonContent: @Composable RowScope.() -> Unit = {
                UiIcon(
                    imageVector = Icons.Outlined.Edit,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color.White
                )

                Spacer(modifier = Modifier.width(6.dp))

                UiText(
                    text = "Edit",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White
                )
            }
        /**
         * maxLines = 1 with softWrap = false keeps the label on one line even when the row is too
         * narrow, instead of wrapping.
         */
        val viewSavedDetails: @Composable RowScope.() -> Unit = {
            UiIcon(
                imageVector = Icons.Outlined.Assignment,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = RequestsTeal
            )

            Spacer(modifier = Modifier.width(6.dp))

            // Kept on a single line
            UiText(
                text = "View saved details",
                fontSize = 10.5.sp,
                fontWeight = FontWeight.SemiBold,
                color = RequestsTeal,
                maxLines = 1,
                softWrap = false
            )
        }
        /**
         * Same icon and label as viewSavedDetails but without the single-line limits, so the label
         * can wrap onto more lines.
         */
        val viewSavedDetailsButton: @Composable RowScope.() -> Unit = {
            UiIcon(
                imageVector = Icons.Outlined.Assignment,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = RequestsTeal
            )

            Spacer(modifier = Modifier.width(6.dp))

            UiText(
                text = "View saved details",
                fontSize = 10.5.sp,
                fontWeight = FontWeight.SemiBold,
                color = RequestsTeal
            )
        }

        /**
         * The label comes before the chevron, so the arrow trails the text.
         */
        val reviewConfirmButton:@Composable RowScope.() -> Unit = {
            UiText(
                text = "Review & Confirm Donation",
                color = Color.White,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.width(6.dp))

            UiIcon(
                imageVector = Icons.Outlined.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White
            )
        }

        /**
         * Its description, "View appointment", is read aloud because the chevron carries the row's
         * meaning.
         */
        val viewAppointmentIcon: @Composable () -> Unit = {
            UiIcon(
                imageVector = Icons.Outlined.ChevronRight,
                contentDescription = "View appointment",
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        /**
         * Same 22 dp chevron and onSurfaceVariant tint, announced as "View request".
         */
        val viewRequestIcon: @Composable () -> Unit = {
            UiIcon(
                imageVector = Icons.Outlined.ChevronRight,
                contentDescription = "View request",
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        /**
         * Identical in content to viewRequestIcon.
         */
        val viewRequestIconSecond: @Composable () -> Unit = {
            UiIcon(
                imageVector = Icons.Outlined.ChevronRight,
                contentDescription = "View request",
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        /**
         * Text-only form of reviewConfirmButton with no trailing chevron.
         */
        val reviewConfirmText: @Composable RowScope.() -> Unit = {
            UiText(
                text = "Review & Confirm Donation",
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }

        /**
         * At 10 sp this is the smallest label here.
         */
        val acceptAsDonorText: @Composable RowScope.() -> Unit = {
            UiText(
                text = "Accept as donor",
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                color = RequestsTeal
            )
        }
    }
}
