/*
 * Acts as the suspend block for pointerInput, running a transform-gesture loop that writes into
 * the zoom and offset state it shares with the preview. On each event it first updates the zoom,
 * then clamps the pan so the scaled content cannot be dragged past the container edges.
 */
package com.example.onehealth.blood

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// Simple zoom/pan gesture handler
internal class DonationCertificateZoomGestureHandler(
    private val zoom: MutableFloatState,
    private val offset: MutableState<Offset>
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) = with(scope) {
        detectTransformGestures { _, pan, zoomChange, _ ->
            zoom.floatValue = (zoom.floatValue * zoomChange).coerceIn(1f, 5f)
            // For example, a width of 1000px at 2x zoom gives a maxX of 500. At 1x the limit is 0,
            // so panning is locked.
            val maxX = size.width * (zoom.floatValue - 1f) / 2f
            val maxY = size.height * (zoom.floatValue - 1f) / 2f
            val newX = (offset.value.x + pan.x).coerceIn(-maxX, maxX)
            val newY = (offset.value.y + pan.y).coerceIn(-maxY, maxY)
            offset.value = Offset(newX, newY)
        }
    }
}
