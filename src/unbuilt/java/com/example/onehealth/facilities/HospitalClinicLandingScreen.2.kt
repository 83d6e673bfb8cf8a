package com.example.onehealth.facilities

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.EditCalendar
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.LocalPharmacy
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Medication
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Each accent is paired at its card with a lighter iconSurface tint of the same hue, so change
 * both together.
 */
private val HospitalTeal = Color(0xFF0A9C84)
private val HospitalBlue = Color(0xFF2385DF)
private val HospitalOrange = Color(0xFFE16A08)
private val HospitalPurple = Color(0xFF7B36C6)

// Scrolling content of the landing screen: the header, the hero, the four action cards and the notice.
@Composable
fun BoxWithConstraintsScope.HospitalClinicLandingContent(
    language: String,
    onBack: () -> Unit,
    navigate: (String) -> Unit
) {
    // Sizes are scaled against a 393dp-wide reference screen.
    val scale = (maxWidth / 393.dp).coerceIn(0.86f, 1.22f)
    // The header and hero sit inside the scrolling column, so they scroll away with the cards
    // rather than staying pinned.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        // Header and hero are outside the padded inner column, so they span the full width without
        // the 14dp side margins.
        HospitalHeader(scale, language, onBack)
        HospitalHero(scale, language)
        // Margins and gaps follow the width: at 360dp wide the scale is about 0.916, so the sides
        // are about 12.8dp. Below about 338dp wide the scale stops at 0.86.
        Column(
            modifier = Modifier.padding(horizontal = 14.dp * scale, vertical = 10.dp * scale),
            verticalArrangement = Arrangement.spacedBy(10.dp * scale)
        ) {
            // Each card takes both English and Myanmar strings plus the shared language value, and
            // one route string for the whole card. The feature chips are labels; tapping anywhere
            // calls navigate with that route.
            HospitalActionCard(
                scale = scale,
                accent = HospitalTeal,
                iconSurface = Color(0xFFEDF9F6),
                headerEn = "HOSPITAL / CLINIC APPOINTMENT",
                headerMy = "ဆေးရုံ / ဆေးခန်း ဝန်ဆောင်မှု",
                titleEn = "Book Hospital / Clinic",
                titleMy = "ဆေးရုံ / ဆေးခန်း ရက်ချိန်းယူမည်",
                descriptionEn = "Choose a hospital or clinic, then select specialty, doctor, date and available time.",
                descriptionMy = "ဆေးရုံနှင့် ဆေးခန်းများကို ရွေးချယ်ပြီး ဌာန၊ အထူးကု၊ ဆရာဝန်နှင့် ရက်ချိန်း ရယူပါ။",
                icon = Icons.Outlined.EditCalendar,
                features = listOf(
                    HospitalFeature(Icons.Outlined.LocalHospital, "Hospital / Clinic", "ဆေးရုံ / ဆေးခန်း"),
                    HospitalFeature(Icons.Outlined.Groups, "Doctor / Specialty", "ဆရာဝန် / အထူးကု"),
                    HospitalFeature(Icons.Outlined.CalendarMonth, "Book a slot", "ရက်ချိန်းယူရန်")
                ),
                language = language,
                onClick = { navigate("hospital_specialties") }
            )

            // Nearby hospitals and pharmacies reuse the same Open now and Directions icons and
            // labels, so those chip texts should stay in step across the two cards.
            HospitalActionCard(
                scale = scale,
                accent = HospitalBlue,
                iconSurface = Color(0xFFEEF7FE),
                headerEn = "NEARBY HEALTHCARE",
                headerMy = "အနီးဆုံး ကျန်းမာရေးဝန်ဆောင်မှု",
                titleEn = "Find Nearby Hospital / Clinic",
                titleMy = "အနီးဆုံး ဆေးရုံ / ဆေးခန်း ရှာရန်",
                descriptionEn = "Use your current location to find nearby hospitals and clinics with useful contact details.",
                descriptionMy = "သင့်လက်ရှိ တည်နေရာအနီးရှိ ဆေးရုံနှင့် ဆေးခန်းများကို အလွယ်တကူ ရှာဖွေနိုင်ပါသည်။",
                icon = Icons.Outlined.Map,
                features = listOf(
                    HospitalFeature(Icons.Outlined.LocationOn, "Current location", "လက်ရှိတည်နေရာ"),
                    HospitalFeature(Icons.Outlined.Schedule, "Open now", "ဖွင့်ထားမှု"),
                    HospitalFeature(Icons.Outlined.Call, "Call", "ဖုန်းဆက်ရန်"),
                    HospitalFeature(Icons.Outlined.Navigation, "Directions", "လမ်းညွှန်")
                ),
                language = language,
                onClick = { navigate("nearby_hospitals") }
            )

            HospitalActionCard(
                scale = scale,
                accent = HospitalOrange,
                iconSurface = Color(0xFFFFF6E9),
                headerEn = "NEARBY PHARMACY",
                headerMy = "အနီးဆုံး ဆေးဆိုင်",
                titleEn = "Find Nearest Pharmacy / Medical Shop",
                titleMy = "အနီးဆုံး ဆေးဆိုင် ရှာရန်",
                descriptionEn = "Find nearby pharmacies and medical shops using your current location.",
                descriptionMy = "လက်ရှိတည်နေရာအနီးရှိ ဆေးဆိုင်နှင့် Medical Shop များကို ရှာဖွေပါ။",
                icon = Icons.Outlined.LocalPharmacy,
                features = listOf(
                    HospitalFeature(Icons.Outlined.Search, "Search pharmacy", "ဆေးဆိုင်ရှာရန်"),
                    HospitalFeature(Icons.Outlined.Schedule, "Open now", "ဖွင့်ထားမှု"),
                    HospitalFeature(Icons.Outlined.Medication, "Medicine types", "ဆေးဝါးအမျိုးအစား"),
                    HospitalFeature(Icons.Outlined.Navigation, "Directions", "လမ်းညွှန်")
                ),
                language = language,
                onClick = { navigate("nearby_pharmacies") }
            )

            // The QR Booking label is the same in both languages.
            HospitalActionCard(
                scale = scale,
                accent = HospitalPurple,
                iconSurface = Color(0xFFF7F0FF),
                headerEn = "YOUR APPOINTMENTS",
                headerMy = "ကျွန်ုပ်၏ ရက်ချိန်းများ",
                titleEn = "My Appointments",
                titleMy = "ကျွန်ုပ်၏ ရက်ချိန်းများ",
                descriptionEn = "Review upcoming bookings, QR confirmations and previous appointment history.",
                descriptionMy = "လာမည့် ရက်ချိန်းများ၊ QR Booking နှင့် ပြီးဆုံးခဲ့သော ရက်ချိန်းမှတ်တမ်းများကို ကြည့်ရှုပါ။",
                icon = Icons.Outlined.EventAvailable,
                features = listOf(
                    HospitalFeature(Icons.Outlined.CalendarMonth, "Upcoming", "လာမည့် ရက်ချိန်း"),
                    HospitalFeature(Icons.Outlined.QrCode2, "QR Booking", "QR Booking"),
                    HospitalFeature(Icons.Outlined.Description, "History", "မှတ်တမ်းများ")
                ),
                language = language,
                onClick = { navigate("my_appointments") }
            )

            // The notice shares the inner column, so it gets the same scaled margins and the 10dp
            // gap after the last card.
            HospitalNotice(scale, language)
            // Bottom space after the notice adds up from the 10dp spacedBy gap, this 8dp and the
            // 10dp bottom padding: 28dp at scale 1.0, about 24dp at 0.86.
            Spacer(Modifier.height(8.dp * scale))
        }
    }
}
