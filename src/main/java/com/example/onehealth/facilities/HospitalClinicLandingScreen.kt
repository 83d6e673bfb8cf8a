/*
 * Renders a scrolling hub screen for hospital, clinic and pharmacy services in English or Burmese,
 * and reports each tap as a fixed route string through navigate and each back press through
 * onBack. HospitalClinicLandingScreen reads the current language from a composition local and
 * turns on the inline language header while the screen is shown. It hands one width-based scale
 * factor down through HospitalClinicLandingContent to the header, the hero, four action cards and
 * a closing notice. Every size in those pieces is a base dp or sp value multiplied by that scale,
 * so the layout grows and shrinks together. Each text is picked by hospitalText from an English
 * and a Burmese variant, and the header's language row changes the language through a setter taken
 * from a composition local.
 */
package com.example.onehealth.facilities

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.EditCalendar
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.LocalPharmacy
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.Medication
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.R
import com.example.onehealth.core.i18n.LocalInlineLanguageHeader
import com.example.onehealth.core.i18n.LocalLanguage
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.localPersistentLanguageBar
import com.example.onehealth.core.i18n.localSetLanguage
import com.example.onehealth.ui.AppTextScale

/**
 * Primary colour for headings, card titles, chip labels and the back arrow.
 */
private val HospitalInk = Color(0xFF073B4C)
/**
 * Secondary colour for descriptions, subtitles and feature labels.
 */
private val HospitalMuted = Color(0xFF71858D)
/**
 * Brand accent for the hero badge and chip icons, the selected language in the switcher, the
 * notice icons and the first action card.
 */
private val HospitalTeal = Color(0xFF0A9C84)
/**
 * Accent of the nearby-healthcare card; the card's border also uses it at 24% alpha.
 */
private val HospitalBlue = Color(0xFF2385DF)
/**
 * Accent of the nearby-pharmacy card; the card's border also uses it at 24% alpha.
 */
private val HospitalOrange = Color(0xFFE16A08)
/**
 * Accent of the appointments card; the card's border also uses it at 24% alpha.
 */
private val HospitalPurple = Color(0xFF7B36C6)

// Picks the Burmese text when the current language is "my", the English one otherwise.
private fun hospitalText(language: String, en: String, my: String): String =
    if (language == "my") my else en

/**
 * Entry composable for the screen; it keeps no state of its own and forwards onBack and navigate
 * unchanged, so every route string comes from the cards further down.
 */
@Composable
fun HospitalClinicLandingScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    navigate: (String) -> Unit
) {
    // Read once here and passed down as a plain String, so each child chooses its text by value
    // and does not read the local itself.
    val language = LocalLanguage.current
    // The setter is captured before the effect, so the dispose step receives the same function
    // that turned the header on.
    val setInline: (Boolean) -> Unit = LocalInlineLanguageHeader.current
    // Shows the inline language header while this screen is on display.
    DisposableEffect(Unit) {
        // Keyed on Unit, so this runs once each time the screen enters composition, not on every
        // recomposition.
        setInline(true)
        // The DisposableEffectResult built by OnDisposeEffect from the same setter is what Compose
        // runs when the screen leaves composition.
        OnDisposeEffect(setInline)
    }
    // BoxWithConstraints exposes maxWidth, which the content turns into the scale factor; the pale
    // background fills the whole screen behind the scrolling content.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF6FBFC))
    ) {
        // This 16dp padding is fixed, unlike the sizes inside the content, which are all
        // multiplied by the scale.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Inside Column the nearest implicit receiver is ColumnScope, so the label is needed
            // to call this BoxWithConstraintsScope extension; maxWidth is therefore the box's
            // width, measured before this Column's 16dp padding.
            this@BoxWithConstraints.HospitalClinicLandingContent(language, onBack, navigate)
        }
    }
}

// Scrolling content of the landing screen: the header, the hero, the four action cards and the notice.
@Composable
fun BoxWithConstraintsScope.HospitalClinicLandingContent(
    language: String,
    onBack: () -> Unit,
    navigate: (String) -> Unit
) {
    // Sizes are scaled against a 393dp-wide reference screen.
    val scale = (maxWidth / 393.dp).coerceIn(0.86f, 1.22f)
    // Example of the scale above: a 360dp-wide box gives 360/393 ≈ 0.916, so a 58dp icon tile
    // becomes about 53dp; 320dp gives 0.814, raised to the 0.86 floor; 600dp gives about 1.53, cut
    // to 1.22. The scroll state is remembered, so the scroll position survives recomposition.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        // The header, the hero and the card list share one scale, so all of them shrink or grow by
        // the same factor.
        HospitalHeader(scale, language, onBack)
        // Argument order picks the overload: (scale, language) is the framed hero, whose content
        // calls the (language, scale) overload; swapping the two arguments here would skip the
        // frame and its outer padding.
        HospitalHero(scale, language)
        // The card list gets 14dp-times-scale horizontal padding, the same as the framed hero, so
        // the card edges line up with the hero's edges.
        Column(
            modifier = Modifier.padding(horizontal = 14.dp * scale, vertical = 10.dp * scale),
            verticalArrangement = Arrangement.spacedBy(10.dp * scale)
        ) {
            // Each card's onClick passes one fixed route string to navigate; nothing here checks
            // it, so a renamed destination needs the string changed as well.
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

            // Four feature items, so this card's feature strip splits into four equal columns with
            // three dividers.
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

            // Pharmacy card, also with four features; "Open now" and "Directions" reuse the
            // healthcare card's icons but take the orange accent.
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

            // Appointments card; three features give three wider columns and two dividers.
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

            // The notice sits inside the padded card list after the last card, so it shares the
            // list's side padding and the spacing between items.
            HospitalNotice(scale, language)
            // Scaled bottom space, so the notice does not end flush with the end of the scroll.
            Spacer(Modifier.height(8.dp * scale))
        }
    }
}

// Pill-shaped language switcher; the selected language gets a tinted background and bold label.
@Composable
internal fun HospitalHeaderLanguageRow(
    scale: Float,
    language: String,
    setLanguage: (String) -> Unit,
) {
    // The CircleShape clip comes before background and border, so both follow the pill outline;
    // the 2dp inner padding keeps a selected button's tint off the border line.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(Color(0xFFF8FBFB))
            .border(1.dp, Color(0xFFDDE7E8), CircleShape)
            .padding(2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The codes "en" and "my" are the values that hospitalText and the selection test below
        // compare against; any other language code leaves neither button highlighted. The labels
        // are fixed and do not change with the current language.
        listOf("en" to "English", "my" to "မြန်မာ").forEach { (code, label) ->
            TextButton(
                onClick = { setLanguage(code) },
                contentPadding = PaddingValues(horizontal = 7.dp * scale),
                modifier = Modifier
                    .height(30.dp * scale)
                    .defaultMinSize(minWidth = 1.dp),
                shape = CircleShape,
                colors = ButtonDefaults.textButtonColors(
                    containerColor = if (language == code) Color(0xFFDCEFEB) else Color.Transparent,
                ),
            ) {
                // Selection changes three things together: the container tint set on the button
                // above, the label colour (teal or ink) and the weight (SemiBold or Normal). The
                // size passed in is 9.5sp times scale, about 8.7sp at scale 0.916, before
                // AppTextScale.standard is applied. Each button is 30dp times scale tall, and its
                // 1dp minimum width lets a short label keep a narrow button.
                Text(
                    label,
                    color = if (language == code) HospitalTeal else HospitalInk,
                    fontSize = AppTextScale.standard(9.5.sp * scale),
                    fontWeight = if (language == code) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * Framed hero: an outer padded column holding a white Surface with a shadow and a thin border,
 * whose inside is drawn by HospitalHeroSurfaceContent.
 */
@Composable
private fun HospitalHero(scale: Float, language: String) {
    // The padding of 14dp by 10dp times scale gives the same horizontal inset as the card list
    // below.
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp * scale, vertical = 10.dp * scale), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The positional arguments are modifier, shape and color; the 22dp-times-scale radius
        // matches the inner hero's corners and the image's top clip, so all three round the same
        // way.
        Surface(Modifier.fillMaxWidth(), RoundedCornerShape(22.dp * scale), Color.White, shadowElevation = 3.dp, border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFE2EAEC))) {
            // The wrapper at the end of the file swaps the argument order to reach the unframed
            // (language, scale) overload.
            HospitalHeroSurfaceContent(scale, language)
        }
    }
}

/**
 * Unframed hero body: an image with a brand badge on it, then a tagline, a headline, a summary
 * line and three service chips, each text chosen by hospitalText.
 */
@Composable
private fun HospitalHero(language: String, scale: Float) {
    // Same 22dp-times-scale radius as the framed Surface; this inner Surface draws the white fill
    // under the text block.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape((22f * scale).dp),
        color = Color.White
    ) {
        // With the default arrangement, the image block sits directly above the text block with no
        // gap.
        Column {
            // Hero image with a brand badge in the top-left corner
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.9646182f)
                    .clip(RoundedCornerShape(topStart = (22f * scale).dp, topEnd = (22f * scale).dp))
            ) {
                // The Box above takes its height from its width: an aspect ratio of 1.9646182
                // makes a 365dp-wide hero about 185.8dp tall. ContentScale.Fit keeps the whole
                // image visible, so if the drawable's proportions differ from that ratio, the
                // white surface shows in bands beside or around the centred image.
                Image(
                    painter = painterResource(R.drawable.hospital_clinic_hero),
                    contentDescription = "Hospital",
                    modifier = Modifier.fillMaxSize(),
                    alignment = Alignment.Center,
                    contentScale = ContentScale.Fit
                )
                // The badge is drawn after the image, so it lies on top of it; align(TopStart)
                // with 12dp-times-scale padding applied before the clip keeps it inset from the
                // corner, outside the pill's white fill.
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
                    // The icon is decorative with a null contentDescription; the label beside it
                    // carries the meaning.
                    Icon(
                        imageVector = Icons.Outlined.LocalHospital,
                        contentDescription = null,
                        modifier = Modifier.size((15f * scale).dp),
                        tint = HospitalTeal
                    )
                    Spacer(Modifier.width((5f * scale).dp))
                    // Badge label is English or a Burmese string written as escapes; either one
                    // starts from 8sp times scale before AppTextScale.standard.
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
                // Tagline in bold teal at a small size; with no maxLines it can wrap, for example
                // in Burmese.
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
                // The headline's line height is 1.5 times the same AppTextScale.standard value
                // used for its size, so the two stay in step if that scaling changes.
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
                // Summary line in the muted colour, with the same rule of a line height 1.5 times
                // the scaled size.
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
                // spacedBy puts 7dp-times-scale gaps between the chips, and each chip's weight(1f)
                // splits the remaining width equally.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy((7f * scale).dp)
                ) {
                    // Each Triple is destructured as icon, English label and Burmese label, in
                    // that order; adding a fourth entry divides the width four ways.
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
                            // Chip icon is 16dp times scale in teal and decorative; the label
                            // beside it carries the meaning.
                            Icon(
                                imageVector = icon,
                                contentDescription = null,
                                modifier = Modifier.size((16f * scale).dp),
                                tint = HospitalTeal
                            )
                            Spacer(Modifier.width((4f * scale).dp))
                            // maxLines = 1 keeps every chip one line tall; a label wider than its
                            // share of the row is cut off rather than wrapped.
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

// Body of a hospital action card: an icon tile, a text block, and a
// row of feature items separated by dividers.
@Composable
fun HospitalActionCardContent(scale: Float,
background: Color,
icon: ImageVector,
accent: Color,
language: String,
eyebrowEn: String,
eyebrowMy: String,
titleEn: String,
titleMy: String,
bodyEn: String,
bodyMy: String,
features: List<HospitalFeature>,) { 
  // 15dp-times-scale padding around the whole card body, with the title row above the feature
  // strip.
  Column(
    modifier = Modifier.fillMaxWidth().padding((15f * scale).dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Only the middle column has weight(1f), so the icon tile and the chevron keep their fixed
    // sizes and just the text width changes with the screen.
    Row(
      modifier = Modifier,
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Icon tile is a 58dp-times-scale rounded square filled with the card's light background
      // colour; the 31dp icon inside it uses the accent.
      Box(
        modifier =
          Modifier.size((58f * scale).dp)
            .clip(RoundedCornerShape((16f * scale).dp))
            .background(background),
        contentAlignment = Alignment.Center,
      ) {
        Icon(
          imageVector = icon,
          contentDescription = null,
          modifier = Modifier.size((31f * scale).dp),
          tint = accent,
        )
      }

      // The 12dp start padding separates the text from the tile, and the 8dp end padding keeps it
      // off the chevron.
      Column(
        modifier = Modifier.weight(1f).padding(start = (12f * scale).dp, end = (8f * scale).dp),
        verticalArrangement = Arrangement.spacedBy((2f * scale).dp),
        horizontalAlignment = Alignment.Start,
      ) {
        // Eyebrow line, built from eyebrowEn or eyebrowMy, in the accent colour at the smallest
        // text size of the block.
        Text(
          text = hospitalText(language, eyebrowEn, eyebrowMy),
          color = accent,
          fontSize = AppTextScale.standard((7.8f * scale).sp),
          fontWeight = FontWeight.Bold,
        )
        // Title in ink; its line height follows the scaled size at 1.5 times.
        Text(
          text = hospitalText(language, titleEn, titleMy),
          color = HospitalInk,
          fontSize = AppTextScale.standard((15.5f * scale).sp),
          fontWeight = FontWeight.Bold,
          lineHeight = AppTextScale.standard((15.5f * scale).sp) * 1.5f,
        )
        // maxLines = 3 caps the description, so a long text in either language cannot grow the
        // card past three lines of body.
        Text(
          text = hospitalText(language, bodyEn, bodyMy),
          color = HospitalMuted,
          fontSize = AppTextScale.standard((8.9f * scale).sp),
          lineHeight = AppTextScale.standard((8.9f * scale).sp) * 1.5f,
          maxLines = 3,
        )
      }

      // The chevron circle reuses the tile's background colour and has no click handler of its
      // own; a tap on it reaches the clickable card around it.
      Box(
        modifier = Modifier.size((36f * scale).dp).clip(CircleShape).background(background),
        contentAlignment = Alignment.Center,
      ) {
        Icon(
          imageVector = Icons.Outlined.ChevronRight,
          contentDescription = null,
          modifier = Modifier.size((23f * scale).dp),
          tint = accent,
        )
      }
    }

    Spacer(modifier = Modifier.height((11f * scale).dp))

    // Feature strip with its own pale fill and rounded corners; the horizontal padding is only 4dp
    // because each item adds 2dp on both of its sides.
    Row(
      modifier =
        Modifier.fillMaxWidth()
          .clip(RoundedCornerShape((14f * scale).dp))
          .background(Color(0xFFF7FAFB))
          .padding(horizontal = (4f * scale).dp, vertical = (8f * scale).dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Each item has weight(1f), so n features split the width left after the n−1 dividers into n
      // equal columns. An empty list draws only the empty strip, and a single feature gets no
      // divider.
      features.forEachIndexed { index, feature ->
        Column(
          modifier = Modifier.weight(1f).padding(horizontal = (2f * scale).dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          Icon(
            imageVector = feature.icon,
            contentDescription = null,
            modifier = Modifier.size((18f * scale).dp),
            tint = accent,
          )
          Spacer(modifier = Modifier.height((3f * scale).dp))
          // maxLines = 2 lets a label such as "Doctor / Specialty" wrap once in a narrow column
          // before it is cut off.
          Text(
            text = hospitalText(language, feature.en, feature.my),
            color = HospitalMuted,
            fontSize = AppTextScale.standard((7.1f * scale).sp),
            fontWeight = FontWeight.Medium,
            lineHeight = AppTextScale.standard((7.1f * scale).sp) * 1.5f,
            maxLines = 2,
          )
        }
        // Divider between features, not after the last one
        if (index < features.lastIndex) {
          // Divider height is a fixed 30dp times scale rather than the items' height; the row's
          // vertical centring places it midway.
          VerticalDivider(
            modifier = Modifier.height((30f * scale).dp),
            color = Color(0xFFDCE5E7),
          )
        }
      }
    }
  }
}

// Reminder card telling the patient what to bring to an appointment.
@Composable
private fun HospitalNotice(scale: Float, language: String) {
    // Reminder card: a tinted rounded Surface holding an info badge, the text and a faded trailing
    // icon.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape((18f * scale).dp),
        color = Color(0xFFEAF8F5)
    ) {
        // Top alignment keeps both icons level with the heading when the body text wraps onto
        // several lines.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding((13f * scale).dp),
            verticalAlignment = Alignment.Top
        ) {
            // The circle comes from the shape argument of background, not from a clip: teal at 10%
            // alpha behind the 24dp info icon.
            Box(
                modifier = Modifier
                    .size((37f * scale).dp)
                    .background(HospitalTeal.copy(alpha = 0.10f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Outlined.Info,
                    null,
                    Modifier.size((24f * scale).dp),
                    HospitalTeal
                )
            }

            // weight(1f) gives the text all the width between the two fixed-size icons.
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = (10f * scale).dp)
            ) {
                Text(
                    hospitalText(language, "Before your appointment", "ရက်ချိန်းမတိုင်မီ သိထားရန်"),
                    color = HospitalInk,
                    fontSize = AppTextScale.standard((12.5f * scale).sp),
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height((3f * scale).dp))
                // The body has no maxLines, so the card grows taller as the text wraps.
                Text(
                    hospitalText(
                        language,
                        "Bring any requested identification, previous medical records and your Booking QR when required.",
                        "လိုအပ်ပါက NRC၊ ယခင်ဆေးမှတ်တမ်းများနှင့် Booking QR ကို ပြင်ဆင်ယူဆောင်လာပါ။"
                    ),
                    color = HospitalMuted,
                    fontSize = AppTextScale.standard((9.5f * scale).sp),
                    lineHeight = AppTextScale.standard((9.5f * scale).sp) * 1.5f
                )
            }

            // Trailing decorative icon in teal at 35% alpha, with no content description.
            Icon(
                Icons.Outlined.Assignment,
                null,
                Modifier.size((34f * scale).dp),
                HospitalTeal.copy(alpha = 0.35f)
            )
        }
    }
}

// Top bar: back button, app logo, title and subtitle, and the language switcher
// when the persistent language bar is not shown.
@Composable
private fun HospitalHeader(scale: Float, language: String, onBack: () -> Unit) {
    // When this is true, the language icon and the switcher below are left out; the spacer between
    // them is still added.
    val persistentLanguageBar = localPersistentLanguageBar.current
    // Passed on unchanged to HospitalHeaderLanguageRow, which calls it with "en" or "my".
    val setLanguage = localSetLanguage.current
        // White bar at least 62dp times scale tall; its vertical padding is a fixed 4dp and does
        // not scale.
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White)
                .heightIn(min = (62f * scale).dp)
                .padding(horizontal = (8f * scale).dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
    ) {
            // Back button of 36dp times scale; the arrow is drawn through UiIcon with "Back" as
            // its description.
            IconButton(onClick = onBack, modifier = Modifier.size((36f * scale).dp)) {
                UiIcon(Icons.Outlined.ArrowBack, "Back", Modifier.size((24f * scale).dp), tint = HospitalInk)
        }
            // App symbol at 38dp times scale, with "OneHealth" as its content description.
            Image(
                painterResource(R.drawable.launcher_symbol),
                "OneHealth",
                Modifier.size((38f * scale).dp),
            )
        // weight(1f) lets the title column take all the width left by the back button, logo and
        // switcher, which keep fixed sizes.
        Column(
            modifier = Modifier.weight(1f).padding(start = (6f * scale).dp, end = (4f * scale).dp),
        ) {
            // Title and subtitle use AppTextScale.pageTitle and caption as they are, without the
            // scale factor that the rest of the screen applies.
            Text(
                hospitalText(
                    language,
                    "Hospital & Clinic",
                    "\u1006\u1031\u1038\u101b\u102f\u1036 \u1014\u103e\u1004\u1037\u103a \u1006\u1031\u1038\u1001\u1014\u103a\u1038",
                ),
                color = HospitalInk,
                fontSize = AppTextScale.pageTitle,
                fontWeight = FontWeight.Bold,
                lineHeight = AppTextScale.pageTitle * 1.5f,
                maxLines = 2,
            )
            // Subtitle in the muted colour, wrapping to at most two lines like the title.
            Text(hospitalText(language, "Nearby healthcare and appointments", "နီးစပ်ရာ ကျန်းမာရေးဝန်ဆောင်မှုများ"), color = HospitalMuted, fontSize = AppTextScale.caption, maxLines = 2)
        }
            if (!persistentLanguageBar) Icon(Icons.Outlined.Language, null, Modifier.size((16f * scale).dp), tint = HospitalInk)
            Spacer(Modifier.width((5f * scale).dp))
            // Setting LocalMinimumInteractiveComponentSize to 0dp stops Material from enlarging
            // each language button to its minimum touch size, so the 30dp-times-scale height
            // holds; only the switcher is affected.
            if (!persistentLanguageBar) CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) { HospitalHeaderLanguageRow(scale, language, setLanguage) }
        }
}

// One clickable landing card around HospitalActionCardContent, like the laboratory landing's cards.
@Composable
private fun HospitalActionCard(
    scale: Float,
    accent: Color,
    iconSurface: Color,
    headerEn: String,
    headerMy: String,
    titleEn: String,
    titleMy: String,
    descriptionEn: String,
    descriptionMy: String,
    icon: ImageVector,
    features: List<HospitalFeature>,
    language: String,
    onClick: () -> Unit,
) {
    // Surface with onClick makes the whole card a single click target; the 18dp-times-scale
    // corners match the notice card's.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp * scale),
        color = Color.White,
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.24f)),
    ) {
        // Arguments are positional: iconSurface becomes the background, the header strings become
        // the eyebrow and the description strings the body. Since all eight texts are Strings, a
        // wrong order still compiles and shows the wrong text.
        HospitalActionCardContent(scale, iconSurface, icon, accent, language, headerEn, headerMy, titleEn, titleMy, descriptionEn, descriptionMy, features)
    }
}

// The hero's body inside the framed Surface of HospitalHero(scale, language).
@Composable
private fun HospitalHeroSurfaceContent(scale: Float, language: String) = HospitalHero(language, scale)
