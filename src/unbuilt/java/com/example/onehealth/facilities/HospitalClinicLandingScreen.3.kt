/*
 * Composes the hospital and clinic landing page: a fixed header above a scrolling list of four
 * action cards, each of which passes its own fixed route string to the navigation function read
 * from LocalNavigate. Each time the screen resumes with a non-blank token, it asks
 * HospitalAppointmentRepository to refresh with that token. The header and every card get the same
 * scale and language values, and each card's title and subtitle come from hospitalText given that
 * language and two alternative strings.
 */
package com.example.onehealth.facilities

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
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
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.example.onehealth.R
import com.example.onehealth.core.i18n.localPersistentLanguageBar
import com.example.onehealth.core.i18n.localSetLanguage
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.ui.AppTextScale

private val HospitalInk = Color(0xFF101214)
private val HospitalMuted = Color(0xFF7D8385)

/**
 * The onBack default is a no-op and is forwarded to the header. The caller's modifier applies only
 * to the outer column, so any size or padding it adds wraps both the header and the scrolling
 * body.
 */
@Composable
fun HospitalClinicLandingScreen(
    onBack: () -> Unit = {},
    initialUser: LoggedInUser? = null,
    token: String? = null,
    modifier: Modifier = Modifier,
) {
    // Read during composition from the nearest provider of LocalNavigate; every card's click
    // lambda below captures this same function.
    val navigate = LocalNavigate.current
    // Both values are constants, so the header and all four cards get identical scale and language
    // on every recomposition.
    val scale = 1f
    val language = "Burmese"
    // Keyed on token, so the effect restarts when the token changes and runs again on every
    // ON_RESUME, for example after returning from a pushed screen.
    LifecycleResumeEffect(token) {
        // A null, empty or whitespace-only token skips the refresh entirely instead of calling the
        // repository.
        if (!token.isNullOrBlank()) HospitalAppointmentRepository.refreshOneHealthActive(token)
        // The resume block must end with onPauseOrDispose; it is empty because the refresh leaves
        // nothing to undo on pause.
        onPauseOrDispose {}
    }

    // statusBarsPadding keeps the header below the system status bar while the warm-white
    // background still fills behind it.
    Column(modifier.fillMaxSize().background(OloraWarmWhite).statusBarsPadding()) {
        // The header sits outside the scroll container, so it stays pinned while the cards scroll.
        HospitalHeader(scale = scale, language = language, onBack = onBack)
        // Scrollable body with the service-action cards; each card navigates to its route.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
        ) {
            // The horizontal padding insets the cards from the screen edges, and spacedBy puts 6
            // dp between consecutive cards but not before the first or after the last.
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                    // Cards appear top to bottom in the order they are written, and each trailing
                    // lambda sends only its own route string.
                    HospitalQuickActionCard(
                        BAAppsIcons.Default.Clock,
                        hospitalText(language, "Book Appointment", "\u1006\u101b\u1000\u103a\u1010\u1031\u102c\u1004\u103a\u1038\u101b\u1014\u103a"),
                        hospitalText(language, "Choose hospital, date, and time", "\u1006\u1031\u1038\u101b\u102f\u1036\u104a \u101b\u1000\u103a \u1014\u103e\u1004\u1037\u103a \u1021\u1001\u103b\u102d\u1014\u103a \u101b\u103d\u1031\u1038\u101b\u1014\u103a"),
                        scale,
                    ) { navigate("Hospital Clinic Appointment") }
                    // Its route is the same text as its English title.
                    HospitalQuickActionCard(
                        BAAppsIcons.Default.MapPin,
                        hospitalText(language, "Nearby Hospital & Clinic", "\u1014\u102e\u1038\u1005\u1015\u103a\u101b\u102c \u1006\u1031\u1038\u101b\u102f\u1036 \u1014\u103e\u1004\u1037\u103a \u1006\u1031\u1038\u1001\u1014\u103a\u1038"),
                        hospitalText(language, "Open the Nearby tab on Map", "\u1019\u103c\u1031\u1015\u102f\u1036\u1015\u1031\u102b\u103a\u1011\u1015\u103a\u103a Nearby \u1010\u1031\u102c\u103a\u102d\u102f \u1016\u103d\u1004\u1037\u103a\u101b\u1014\u103a"),
                        scale,
                    ) { navigate("Nearby Hospital & Clinic") }
                    // Its route is the same text as its English title, slash and spaces included.
                    HospitalQuickActionCard(
                        BAAppsIcons.Default.ShoppingBag,
                        hospitalText(language, "Pharmacy / Medical Shop", "\u1018\u1031\u1038\u1006\u1031\u1038 \u1006\u1031\u1038\u101d\u102b\u1038\u1006\u102d\u102f\u1004\u103a"),
                        hospitalText(language, "Order medicine with address delivery or shop pickup", "\u1006\u1031\u1038\u101d\u102b\u1038\u101b\u102f\u1036\u1011\u102c\u1038\u1014\u103e\u1004\u1037\u103a \u1031\u1015\u1038\u1010\u102d\u102f\u1037\u1001\u103c\u1004\u103a\u1038\u104a \u1006\u102d\u102f\u1004\u103a\u1019\u103e\u101c\u1032\u1001\u103c\u1004\u103a\u1038"),
                        scale,
                    ) { navigate("Pharmacy / Medical Shop") }
                    // Last card in the list, which also ends the scrollable content.
                    HospitalQuickActionCard(
                        BAAppsIcons.Default.Calendar,
                        hospitalText(language, "My Appointments", "\u1001\u103b\u102d\u1014\u103a\u101b\u103d\u1031\u1038\u1019\u103b\u102c\u1038"),
                        hospitalText(language, "View scheduled clinic visits", "\u1001\u103b\u102d\u1014\u103a\u101b\u103d\u1031\u1038\u1011\u102c\u1038\u101e\u1031\u102c \u1006\u1031\u1038\u1001\u1014\u103a\u1038\u1010\u102c\u1038\u1019\u103b\u102c\u1038"),
                        scale,
                    ) { navigate("My Appointments") }
            }
        }
    }
}
