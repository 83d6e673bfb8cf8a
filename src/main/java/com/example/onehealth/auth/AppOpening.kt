/*
 * Shows a timed splash screen and then hands over to the supplied content. AppOpening keeps a
 * saved ready flag that starts false and is set true by a one-time effect after 550 ms. Until then
 * it draws the logo and a spinner centred over two curved bands that drawWave paints along the
 * bottom; after that only content is composed.
 */
package com.example.onehealth.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.onehealth.Brand
import com.example.onehealth.R
import kotlinx.coroutines.delay

@Composable
fun AppOpening(content: @Composable () -> Unit) {
    // rememberSaveable keeps the flag across configuration changes, so a rotation after the delay
    // goes straight to content instead of replaying the splash.
    var ready by rememberSaveable { mutableStateOf(false) }
    // Keyed on Unit, this starts once when AppOpening enters composition; if ready was restored as
    // true, it only sets true again.
    LaunchedEffect(Unit) { delay(550); ready = true }

    if (ready) {
        content()
    } else {
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            // The canvas takes the bottom 190 dp, so the wave coordinates below scale with its
            // size.
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .height(190.dp)
                    .align(Alignment.BottomCenter)
            ) { drawWave() }

            Column(
                modifier = Modifier.align(Alignment.Center).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(28.dp)
            ) {
                Image(
                    painter = painterResource(id = R.drawable.onehealth_logo),
                    contentDescription = "OneHealth · All Your Health, One App",
                    modifier = Modifier.width(245.dp).height(110.dp),
                    contentScale = ContentScale.Fit
                )
                CircularProgressIndicator(
                    modifier = Modifier.size(25.dp),
                    color = Brand.teal,
                    strokeWidth = 2.dp
                )
            }
        }
    }
}

// Two layered filled curves along the bottom of the splash screen.
private fun DrawScope.drawWave() {
    val w = size.width
    val h = size.height

    // Starts at 40% of the height on the left and curves to the top-right corner; the lines down
    // the right edge and along the bottom close it into a filled band. With h = 190 px it starts
    // at y = 76.
    val wave = Path().apply {
        moveTo(0f, h * 0.40f)
        cubicTo(w * 0.35f, -h * 0.20f, w * 0.60f, h * 0.90f, w, 0f)
        lineTo(w, h)
        lineTo(0f, h)
        close()
    }
    drawPath(wave, Color(0xFFD9F4EA))

    // Drawn second, so it covers the first band from 70% height on the left to 45% on the right.
    val lowerWave = Path().apply {
        moveTo(0f, h * 0.70f)
        cubicTo(w * 0.40f, h * 0.20f, w * 0.70f, h * 1.00f, w, h * 0.45f)
        lineTo(w, h)
        lineTo(0f, h)
        close()
    }
    drawPath(lowerWave, Color(0xFFC3EBDD))
}
