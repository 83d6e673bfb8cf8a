/*
 * Shows a bitmap in a full-screen dialog where the user can pinch to zoom and drag to pan it. The
 * zoom and offset state are created here and handed to DonationCertificateZoomGestureHandler,
 * which writes to them. The image reads them back in graphicsLayer. A header row with a close
 * button sits on top of the image, and a hint line whose text depends on the current language sits
 * at the bottom.
 */
package com.example.onehealth.blood

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.onehealth.core.i18n.LocalLanguage
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

@Composable
fun DonationCertificateZoom(bitmap: Bitmap, onClose: () -> Unit) {
    // Only the value "my" selects the Burmese hint text; every other value gets the English hint.
    val language = LocalLanguage.current
    // The state starts at 1x scale with no offset, and remember keeps it across recompositions. It
    // resets each time the dialog leaves composition and comes back.
    val zoom = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }

    // Setting usePlatformDefaultWidth to false lets the dialog fill the whole screen width. A back
    // press or outside tap calls onClose, just like the close button does.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF122B31)),
            contentAlignment = Alignment.TopStart
        ) {
            // The 80dp vertical padding keeps the image clear of the header and the hint. The
            // gesture area is this padded box, so pan limits are worked out from its size. The
            // Unit key, together with a remembered handler, means the gesture loop is never
            // restarted on recomposition.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(vertical = 80.dp)
                    .pointerInput(Unit, remember { DonationCertificateZoomGestureHandler(zoom, offset) }),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Donation Certificate enlarged",
                    modifier = Modifier
                        .fillMaxWidth()
                        .graphicsLayer {
                            // Because these values are read inside the graphicsLayer lambda,
                            // gesture updates only redraw the layer and do not recompose it.
                            // Scaling happens around the layer centre, so an offset of zero keeps
                            // the image centred.
                            scaleX = zoom.floatValue
                            scaleY = zoom.floatValue
                            translationX = offset.value.x
                            translationY = offset.value.y
                        },
                    contentScale = ContentScale.Fit
                )
            }

            // Header bar
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // weight(1f) takes up the spare width, which pushes the close button to the right
                // edge.
                UiText(text = "Donation Certificate", modifier = Modifier.weight(1f), color = Color.White)
                IconButton(onClick = onClose) {
                    UiIcon(Icons.Outlined.Close, "Close", tint = Color.White)
                }
            }

            // Hint
            UiText(
                text = if (language == "my") "လက်နှစ်ချောင်းဖြင့် ချဲ့ကြည့်နိုင်ပါသည်" else "Pinch to zoom",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(24.dp),
                color = Color.White,
                softWrap = false
            )
        }
    }
}
