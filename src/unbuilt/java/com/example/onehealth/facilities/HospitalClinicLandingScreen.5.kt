package com.example.onehealth.facilities

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.LocalPharmacy
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.R
import com.example.onehealth.ui.AppTextScale

/**
 * These colours are private to this file. The teal marks the brand accents, the ink the main text
 * and the muted tone the supporting line.
 */
private val HospitalInk = Color(0xFF073B4C)
private val HospitalMuted = Color(0xFF71858D)
private val HospitalTeal = Color(0xFF0A9C84)

/**
 * Every size here is a base value times scale, so the whole card grows together. At scale 1.2 the
 * 22dp corner becomes 26.4dp and the 18.5sp headline becomes 22.2sp.
 */
@Composable
private fun HospitalHero(language: String, scale: Float) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape((22f * scale).dp),
        color = Color.White
    ) {
        // The Surface shape rounds the whole card. The image box rounds its own top corners with
        // the same radius so the picture stays inside those corners. Its bottom corners stay
        // square because the text column follows directly.
        Column {
            // Hero image with a brand badge in the top-left corner
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.9646182f)
                    .clip(RoundedCornerShape(topStart = (22f * scale).dp, topEnd = (22f * scale).dp))
            ) {
                // The box height is width / 1.9646182, so a 360dp-wide card gives an image area
                // about 183dp tall. With ContentScale.Fit, an image of any other ratio is
                // letterboxed, never cropped.
                Image(
                    painter = painterResource(R.drawable.hospital_clinic_hero),
                    contentDescription = "Hospital",
                    modifier = Modifier.fillMaxSize(),
                    alignment = Alignment.Center,
                    contentScale = ContentScale.Fit
                )
                // Modifier order matters here. The first padding is the gap from the corner, and
                // clip, background and border then apply to the pill only. The last padding is the
                // space inside the pill. Moving a padding across the clip changes what gets
                // painted.
                Row(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding((12f * scale).dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.92f))
                        .border(1.dp, Color.White, CircleShape)
                        .padding(horizontal = (10f * scale).dp, vertical = (5f * scale).dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icons carry no content description because the label next to each one
                    // already gives the meaning.
                    Icon(
                        imageVector = Icons.Outlined.LocalHospital,
                        contentDescription = null,
                        modifier = Modifier.size((15f * scale).dp),
                        tint = HospitalTeal
                    )
                    Spacer(Modifier.width((5f * scale).dp))
                    // Each text passes language, an English string and an alternative string to
                    // hospitalText.
                    Text(
                        text = hospitalText(
                            language,
                            "ONEHEALTH CARE",
                            "OneHealth \u1000\u103b\u1014\u103a\u1038\u1019\u102c\u101b\u1031\u1038"
                        ),
                        color = HospitalInk,
                        fontSize = AppTextScale.standard((8f * scale).sp),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = (16f * scale).dp, vertical = (14f * scale).dp)
            ) {
                Text(
                    text = hospitalText(
                        language,
                        "HEALTHCARE, MADE SIMPLE",
                        "\u1000\u103b\u1014\u103a\u1038\u1019\u102c\u101b\u1031\u1038\u101d\u1014\u103a\u1006\u1031\u102c\u1004\u103a\u1019\u103e\u102f"
                    ),
                    color = HospitalTeal,
                    fontSize = AppTextScale.standard((8.5f * scale).sp),
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height((4f * scale).dp))
                // Line height is built from the same expression as the font size, so it stays at
                // 1.5 times that size. At scale 1 that is 27.75sp for this line.
                Text(
                    text = hospitalText(
                        language,
                        "Find care. Book faster. Get there easier.",
                        "\u101c\u102d\u102f\u1021\u1015\u103a\u101e\u1031\u102c \u1000\u103b\u1014\u103a\u1038\u1019\u102c\u101b\u1031\u1038\u101d\u1014\u103a\u1006\u1031\u102c\u1004\u103a\u1019\u103e\u102f\u1000\u102d\u102f \u101c\u103d\u101a\u103a\u1000\u1030\u1019\u103c\u1014\u103a\u1006\u1014\u103a\u1005\u103d\u102c \u101b\u103e\u102c\u1016\u103d\u1031\u1015\u103c\u102e\u1038 \u101b\u1000\u103a\u1001\u103b\u102d\u1014\u103a\u1038\u101a\u1030\u1015\u102b\u104b"
                    ),
                    color = HospitalInk,
                    fontSize = AppTextScale.standard((18.5f * scale).sp),
                    fontWeight = FontWeight.ExtraBold,
                    lineHeight = AppTextScale.standard((18.5f * scale).sp) * 1.5f
                )
                Spacer(Modifier.height((5f * scale).dp))
                Text(
                    text = hospitalText(
                        language,
                        "Hospitals, clinics, pharmacies and appointments in one place.",
                        "\u1006\u1031\u1038\u101b\u102f\u1036\u104a \u1006\u1031\u1038\u1001\u1014\u103a\u1038\u104a \u1006\u1031\u1038\u1006\u102d\u102f\u1004\u103a\u1014\u103e\u1004\u1037\u103a \u101b\u1000\u103a\u1001\u103b\u102d\u1014\u103a\u1038\u101d\u1014\u103a\u1006\u1031\u102c\u1004\u103a\u1019\u103e\u102f\u1019\u103b\u102c\u1038\u1000\u102d\u102f \u1010\u1005\u103a\u1014\u1031\u101b\u102c\u1010\u100a\u103a\u1038\u1010\u103d\u1004\u103a \u1021\u101e\u102f\u1036\u1038\u1015\u103c\u102f\u1014\u102d\u102f\u1004\u103a\u1015\u102b\u101e\u100a\u103a\u104b"
                    ),
                    color = HospitalMuted,
                    fontSize = AppTextScale.standard((9.5f * scale).sp),
                    lineHeight = AppTextScale.standard((9.5f * scale).sp) * 1.5f
                )
                Spacer(Modifier.height((10f * scale).dp))
                // The three chips share the row width equally through weight(1f). Their 7dp gaps
                // come out of the width before it is split.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy((7f * scale).dp)
                ) {
                    listOf(
                        Triple(Icons.Outlined.LocalHospital, "Hospital", "\u1006\u1031\u1038\u101b\u102f\u1036"),
                        Triple(Icons.Outlined.MedicalServices, "Clinic", "\u1006\u1031\u1038\u1001\u1014\u103a\u1038"),
                        Triple(Icons.Outlined.LocalPharmacy, "Pharmacy", "\u1006\u1031\u1038\u1006\u102d\u102f\u1004\u103a")
                    ).forEach { (icon, en, my) ->
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape((12f * scale).dp))
                                .background(Color(0xFFF4F8F9))
                                .padding(horizontal = (8f * scale).dp, vertical = (7f * scale).dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = icon,
                                contentDescription = null,
                                modifier = Modifier.size((16f * scale).dp),
                                tint = HospitalTeal
                            )
                            Spacer(Modifier.width((4f * scale).dp))
                            // With maxLines = 1 the chips keep one height. A label too long for
                            // its third is cut off instead of wrapping.
                            Text(
                                text = hospitalText(language, en, my),
                                color = HospitalInk,
                                fontSize = AppTextScale.standard((7.7f * scale).sp),
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}
