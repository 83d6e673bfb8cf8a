package com.example.onehealth.charity

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Support
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.R
import com.example.onehealth.core.i18n.LocalPersistentLanguageBar
import com.example.onehealth.core.i18n.LocalSetLanguage
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.ui.AppTextScale

private val CharityInk = Color(0xFF073B4C)
private val CharityMuted = Color(0xFF70858D)
/**
 * The first argument is the entry's key, and keys do not always match the visible title
 * ("transport" is shown as Rescue / Emergency, "safety" as COVID-19 Support). Unlike the other
 * entries, "mental_health" uses the light tint as accent and the pink gradient as accent2.
 */
private val AffectedUseCases = listOf(
    CharityOption(
        "food",
        "Food & Water",
        "Get meals, food packets, or clean water in your area.",
        iconRes = R.drawable.ic_myanmar_rescue_food_water,
        isTransparentArt = true,
        accent = CharityGradientPink,
        accent2 = Color(0xFFFFDCEA),
        icon = Icons.Filled.Restaurant
    ),
    CharityOption(
        "shelter",
        "Shelter",
        "Temporary shelter support for families and shelter support areas like Chin State.",
        iconRes = R.drawable.ic_myanmar_rescue_shelter,
        isTransparentArt = true,
        accent = CharityGradientBlue,
        accent2 = Color(0xFFD8ECFF),
        icon = Icons.Filled.Home
    ),
    CharityOption(
        "medical",
        "Healthcare",
        "Get medical help from local clinics, hospitals, shelters, or Hospitals/mobile clinic during serious need.",
        iconRes = R.drawable.ic_myanmar_rescue_medical,
        isTransparentArt = true,
        accent = CharityGradientGreen,
        accent2 = Color(0xFFD8F6DF),
        icon = Icons.Filled.MedicalServices
    ),
    CharityOption(
        "safety",
        "COVID-19 Support",
        "Hospital, quarantine/isolation room, oxygen support, PCR testing, and vaccination support.",
        iconRes = R.drawable.ic_myanmar_rescue_safety,
        isTransparentArt = true,
        accent = CharityGradientPurple,
        accent2 = Color(0xFFE8D8FF),
        icon = Icons.Filled.VerifiedUser
    ),
    CharityOption(
        "mental_health",
        "Mental Health Help",
        "Get emotional support, stress help, and mental health guidance.",
        iconRes = R.drawable.ic_myanmar_rescue_my_needs,
        isTransparentArt = true,
        accent = Color(0xFFFFE1EC),
        accent2 = CharityGradientPink,
        icon = Icons.Filled.Support
    ),
    CharityOption(
        "transport",
        "Rescue / Emergency",
        "Emergency rescue if medical help cannot reach you because of conflict.",
        iconRes = R.drawable.ic_myanmar_rescue_transport,
        isTransparentArt = true,
        accent = CharityGradientOrange,
        accent2 = Color(0xFFFFE2C6),
        icon = Icons.Filled.DirectionsCar
    )
)

/**
 * These route strings are passed to navigate verbatim, so renaming one breaks navigation unless
 * the receiving route name changes with it.
 */
private fun charityRescueLandingNavigateRequestAid(navigate: (String) -> Unit) {
    navigate("Request Aid")
}

private fun charityRescueLandingNavigateCharityMap(navigate: (String) -> Unit) {
    navigate("Charity Map")
}

private fun charityRescueLandingNavigateCharityDonations(navigate: (String) -> Unit) {
    navigate("Charity Donations")
}

private fun charityRescueLandingNavigateOrgRegistration(navigate: (String) -> Unit) {
    navigate("Charity Org Registration")
}

@Composable
private fun CharityLandingHeader(
    scale: Float,
    language: String,
    onBack: () -> Unit
) {
    val setLanguage = LocalSetLanguage.current
    // Height and horizontal padding grow with scale (at scale 1.2 the minimum height is 75.6 dp),
    // but the vertical padding stays a fixed 5 dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .heightIn(min = (63f * scale).dp)
            .padding(horizontal = (9f * scale).dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 36 dp button around a 24 dp icon, both scaled, leaves 6 dp of touch margin on each
        // side at scale 1.
        IconButton(
            onClick = onBack,
            modifier = Modifier.size((36f * scale).dp)
        ) {
            UiIcon(
                Icons.Outlined.ArrowBack,
                "Back",
                Modifier.size((24f * scale).dp),
                CharityInk
            )
        }
        Image(
            painter = painterResource(R.drawable.ic_myanmar_rescue_shield),
            contentDescription = "Charity & Rescue",
            modifier = Modifier.size((39f * scale).dp)
        )
        // weight(1f) gives this column all leftover width, which pushes the language controls to
        // the end of the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = (8f * scale).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // charityText picks between the English text and the second text according to
            // language.
            Text(
                text = charityText(language, "Charity & Rescue", "\u101c\u103e\u1030\u1012\u102b\u1014\u103a\u1038\u1019\u103e\u102f\u1014\u103e\u1004\u1037\u103a \u1000\u101a\u103a\u1006\u101a\u103a\u101b\u1031\u1038"),
                color = CharityInk,
                fontSize = AppTextScale.pageTitle,
                fontWeight = FontWeight.Bold,
                lineHeight = (25f * scale).sp
            )
            // The subtitle is capped at two lines so large text scales cannot make the header grow
            // without limit.
            Text(
                text = charityText(language, "Care. Rescue. Community.", "\u1000\u1030\u100a\u102e\u1019\u103e\u102f \u2022 \u1000\u101a\u103a\u1006\u101a\u103a\u101b\u1031\u1038 \u2022 \u101c\u1030\u1019\u103e\u102f\u1021\u101e\u102d\u102f\u1004\u103a\u1038\u1021\u101d\u102d\u102f\u1004\u103a\u1038"),
                color = CharityMuted,
                fontSize = AppTextScale.caption,
                maxLines = 2
            )
        }
        if (!LocalPersistentLanguageBar.current) {
            // This icon has no content description because it is decorative; the switch beside it
            // carries the meaning.
            Icon(
                imageVector = Icons.Outlined.Language,
                contentDescription = null,
                modifier = Modifier.size((18f * scale).dp),
                tint = CharityInk
            )
        }
        // This spacer is kept even when the language controls are hidden.
        Spacer(Modifier.width((7f * scale).dp))
        // The icon above and this switch read the same local, so they are shown or hidden
        // together; when a persistent language bar is on, neither appears in this header.
        if (!LocalPersistentLanguageBar.current) {
            // Drop the minimum touch target so the compact language switch fits in the header.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                AppLanguageSwitch(selected = language, onChange = setLanguage)
            }
        }
    }
}
