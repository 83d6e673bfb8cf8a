package com.example.onehealth.charity

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.R
import com.example.onehealth.ui.AppTextScale

private val CharityInk = Color(0xFF073B4C)
private val CharityMuted = Color(0xFF70858D)
private val CharityTeal = Color(0xFF079B83)

// Hero section: a background image, a gradient overlay and the title block.
@Composable
private fun CharityHero(scale: Float, language: String) {
    // The hero is at least 150*scale dp tall but grows with the text column. clipToBounds keeps
    // the cropped picture inside that height.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = (150f * scale).dp)
            .clipToBounds()
            .background(Color(0xFFF4FBFB))
            .testTag("charity-rescue-hero"),
        contentAlignment = Alignment.TopStart
    ) {
        // The picture is cropped and pinned to the right side of the hero.
        Box(modifier = Modifier.matchParentSize().clipToBounds(), contentAlignment = Alignment.TopStart) {
            // fillMaxHeight follows the hero's final height, and Crop fills the 220*scale dp slot
            // without stretching. On a wide hero, the picture covers only the right edge.
            Image(
                painter = painterResource(R.drawable.charity_rescue_hero),
                contentDescription = "Rescue worker helping people",
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().width((220f * scale).dp),
                alignment = Alignment.CenterEnd,
                contentScale = ContentScale.Crop
            )
        }
        // Fades from a solid background behind the text into the picture.
        Box(
            modifier = Modifier.matchParentSize().background(Brush.horizontalGradient(
                0.0f to Color(0xFFF5FCFC),
                0.38f to Color(0xFFF5FCFC),
                0.50f to Color(0xFFF5FCFC).copy(alpha = 0.96f),
                0.60f to Color(0xFFF5FCFC).copy(alpha = 0.58f),
                0.69f to Color(0xFFF5FCFC).copy(alpha = 0.16f),
                1.0f to Color.Transparent
            ))
        )
        // The column takes the left 56% of the width. The gradient is fully opaque up to 38% and
        // still 96% opaque at 50%, so the text sits on near-solid background and the picture only
        // shows through past it.
        Column(
            Modifier.fillMaxWidth(0.56f).padding(start = (24f * scale).dp, top = (17f * scale).dp, end = (2f * scale).dp, bottom = (12f * scale).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Every size is multiplied by scale before AppTextScale.standard, so scale 1.2 turns
            // 9.5sp into 11.4sp.
            Text("Charity & Rescue", color = CharityTeal, fontSize = AppTextScale.standard((9.5f * scale).sp), fontWeight = FontWeight.Bold)
            Spacer(Modifier.height((5f * scale).dp))
            // Line height is 1.5 times the font size. At scale 1 that is 19.5sp text on 29.25sp
            // lines, and maxLines caps how far this block can grow the hero.
            Text(
                text = charityText(
                    language,
                    "Connecting people who need help with people who can help.",
                    "\u101c\u102d\u102f\u1021\u1015\u103a\u101e\u1030\u1019\u103b\u102c\u1038\u1014\u103e\u1004\u1037\u103a \u101c\u103e\u1030\u1012\u102b\u1014\u103a\u1038\u101e\u1030\u1019\u103b\u102c\u1038\u1000\u102d\u102f \u1001\u103b\u102d\u1010\u103a\u1006\u1000\u103a\u1015\u1031\u1038\u101e\u100a\u103a\u104b"
                ),
                color = CharityInk, fontSize = AppTextScale.standard((19.5f * scale).sp), fontWeight = FontWeight.Bold, lineHeight = AppTextScale.standard((19.5f * scale).sp) * 1.50f, maxLines = 4
            )
            Spacer(Modifier.height((6f * scale).dp))
            // Same 1.5 ratio: at scale 1 that is 9.5sp text on 14.25sp lines, limited to three
            // lines.
            Text(
                text = charityText(
                    language,
                    "Connect individuals, donors and rescue teams for faster community support.",
                    "\u101c\u1030\u1010\u1005\u103a\u1026\u1038\u1001\u103b\u1004\u103a\u1038\u104a \u1021\u1016\u103d\u1032\u1037\u1021\u1005\u100a\u103a\u1038\u1019\u103b\u102c\u1038\u1014\u103e\u1004\u1037\u103a \u1000\u101a\u103a\u1006\u101a\u103a\u101b\u1031\u1038\u1021\u1016\u103d\u1032\u1037\u1019\u103b\u102c\u1038 \u1015\u102d\u102f\u1019\u102d\u102f\u1011\u102d\u101b\u1031\u102c\u1000\u103a\u1005\u103d\u102c \u1001\u103b\u102d\u1010\u103a\u1006\u1000\u103a\u1015\u1031\u1038\u1015\u102b\u101e\u100a\u103a\u104b"
                ),
                color = CharityMuted, fontSize = AppTextScale.standard((9.5f * scale).sp), lineHeight = AppTextScale.standard((9.5f * scale).sp) * 1.50f, maxLines = 3
            )
        }
    }
}
