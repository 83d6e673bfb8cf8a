/*
 * Builds the laboratory landing screen in Compose as one vertically scrolling column: a header
 * with a back button and an optional English/Burmese toggle, a hero banner, four tappable service
 * cards and a preparation notice. LaboratoryLandingScreen reads the current language and the
 * inline-header setter from composition locals. It computes one width-based scale factor and
 * passes it and the language down to the private composables, which multiply most of their dp and
 * sp sizes by that scale. Localized strings are chosen by comparing the language code with "my".
 * Tapping a card only calls navigate with a fixed route string, and the toggle only calls the
 * LocalSetLanguage setter, so language and navigation state live outside this screen.
 */
package com.example.onehealth.facilities

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material.icons.outlined.Biotech
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.HomeWork
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.UploadFile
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
import androidx.compose.ui.graphics.Brush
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
import com.example.onehealth.core.i18n.LocalPersistentLanguageBar
import com.example.onehealth.core.i18n.LocalSetLanguage
import com.example.onehealth.ui.AppTextScale

/**
 * Shared palette: LabInk is for primary text and icons and LabMuted for secondary text. LabTeal,
 * LabBlue, LabOrange and LabPurple are the accents for the booking, home collection, nearby search
 * and results cards, and LabTeal also marks the header badge, hero tagline and notice.
 */
private val LabInk = Color(0xFF073B4C)
private val LabMuted = Color(0xFF647E87)
private val LabTeal = Color(0xFF0A9C84)
private val LabBlue = Color(0xFF1687DD)
private val LabOrange = Color(0xFFE9540D)
private val LabPurple = Color(0xFF7E12C9)

/**
 * Returns my only when language is exactly "my"; "en", an empty string or any other code falls
 * back to en. For example, labText("my", "Laboratory", …) yields the Burmese title, while
 * labText("fr", "Laboratory", …) yields "Laboratory".
 */
internal fun labText(language: String, en: String, my: String): String {
    return if (language == "my") my else en
}

@Composable
fun LaboratoryLandingScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    navigate: (String) -> Unit
) {
    // Reading these locals during composition means the screen recomposes when the provided
    // language value changes.
    val language = LocalLanguage.current
    val setInline = LocalInlineLanguageHeader.current

    // Keyed on Unit, so setInline(true) runs once when the screen enters composition, not on every
    // recomposition. The object returned from the block is what Compose invokes when the screen
    // leaves composition, and it is built from the same setInline.
    DisposableEffect(Unit) {
        setInline(true)
        LaboratoryLandingDisposeEffect(setInline)
    }

    // Dividing maxWidth by 393.dp gives a plain Float ratio, which is clamped to 0.86–1.22. A
    // 360dp window gives about 0.92. A 320dp window would give 0.81 and is raised to 0.86. A 600dp
    // width would give 1.53 and is capped at 1.22, so content neither shrinks nor grows without
    // bound.
    BoxWithConstraints(
        modifier = modifier.fillMaxSize().background(Color(0xFFF8FCFC))
    ) {
        // Layout scales relative to a 393dp reference width.
        val scale = (maxWidth / 393.dp).coerceIn(0.86f, 1.22f)

        // One scroll state wraps the header, hero and cards, so the header scrolls away with the
        // content instead of staying pinned. rememberScrollState keeps the offset across
        // recompositions.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            LaboratoryHeader(
                scale = scale,
                language = language,
                onBack = onBack
            )
            LaboratoryHero(scale = scale, language = language)

            // The cards and notice sit in an inner padded column whose spacedBy gap (9dp times
            // scale) separates them; the header and hero apply their own horizontal padding.
            Column(
                modifier = Modifier.padding(
                    horizontal = 12.dp * scale,
                    vertical = 8.dp * scale
                ),
                verticalArrangement = Arrangement.spacedBy(9.dp * scale)
            ) {
                // Each card gets an accent, a light tint for its left-to-right gradient, a Burmese
                // title and body, and a list of feature chips. eyebrowEn doubles as the key that
                // selects the English body text inside LaboratoryActionCard, so it must match one
                // of the strings in that when.
                LaboratoryActionCard(
                    scale = scale,
                    accent = LabTeal,
                    background = Color(0xFFE7F8F3),
                    eyebrowEn = "LAB TEST / PACKAGE BOOKING",
                    titleMy = "ဓာတ်ခွဲစစ်ဆေးမှု ရက်ချိန်းယူမည်",
                    subtitleEn = "Lab Test / Package Booking",
                    bodyMy = "လိုအပ်သော စစ်ဆေးမှုများနှင့် Package များကို ရွေးချယ်ပြီး ရက်ချိန်းယူပါ။",
                    icon = Icons.Outlined.CalendarMonth,
                    features = listOf(
                        LabFeature(Icons.Outlined.Search, "Search Test", "စစ်ဆေးမှုရှာရန်"),
                        LabFeature(Icons.Outlined.Inventory2, "Health Packages", "ကျန်းမာရေး Package"),
                        LabFeature(Icons.Outlined.LocalHospital, "Choose Laboratory", "ဓာတ်ခွဲခန်းရွေးရန်"),
                        LabFeature(Icons.Outlined.CalendarMonth, "Book a Slot", "ရက်ချိန်းယူရန်")
                    ),
                    language = language,
                    onClick = { navigate("Lab Test Booking") }
                )

                // navigate receives the route text verbatim, so renaming "Lab Test Booking", "Lab
                // Home Sample", "Nearby Laboratory" or "My Lab Results" changes which destination
                // the callback is asked for.
                LaboratoryActionCard(
                    scale = scale,
                    accent = LabBlue,
                    background = Color(0xFFEAF5FE),
                    eyebrowEn = "HOME SAMPLE COLLECTION",
                    titleMy = "အိမ်အရောက် နမူနာယူမည်",
                    subtitleEn = "Home Sample Collection",
                    bodyMy = "သင့်အိမ်သို့ လာရောက်၍ နမူနာယူပြီး ဓာတ်ခွဲစစ်ဆေးပေးနိုင်ရန် စီစဉ်ပါ။",
                    icon = Icons.Outlined.HomeWork,
                    features = listOf(
                        LabFeature(Icons.Outlined.Home, "Your Address", "လိပ်စာ"),
                        LabFeature(Icons.Outlined.CheckCircle, "Select Tests", "စစ်ဆေးမှုရွေးရန်"),
                        LabFeature(Icons.Outlined.CalendarMonth, "Date & Time", "ရက်နှင့်အချိန်"),
                        LabFeature(Icons.Outlined.LocalShipping, "Collection Fee", "ဝန်ဆောင်ခ")
                    ),
                    language = language,
                    onClick = { navigate("Lab Home Sample") }
                )

                // This card carries five features instead of four, so its chip row splits the same
                // width into five equal weighted columns with four dividers, and each label gets
                // less room.
                LaboratoryActionCard(
                    scale = scale,
                    accent = LabOrange,
                    background = Color(0xFFFFF4E7),
                    eyebrowEn = "FIND NEARBY LABORATORY",
                    titleMy = "အနီးဆုံး ဓာတ်ခွဲခန်း ရှာရန်",
                    subtitleEn = "Find Nearby Laboratory",
                    bodyMy = "လက်ရှိတည်နေရာအနီးရှိ ဓာတ်ခွဲခန်းများကို ရှာဖွေပြီး ဆက်သွယ်နိုင်ပါသည်။",
                    icon = Icons.Outlined.LocationOn,
                    features = listOf(
                        LabFeature(Icons.Outlined.MyLocation, "Current Location", "လက်ရှိတည်နေရာ"),
                        LabFeature(Icons.Outlined.Schedule, "Open Now", "ဖွင့်ထားမှု"),
                        LabFeature(Icons.Outlined.Biotech, "Test Services", "စစ်ဆေးမှုများ"),
                        LabFeature(Icons.Outlined.Call, "Call", "ဖုန်းဆက်ရန်"),
                        LabFeature(Icons.Outlined.Navigation, "Directions", "လမ်းညွှန်")
                    ),
                    language = language,
                    onClick = { navigate("Nearby Laboratory") }
                )

                // The results card relies on the fallback branch of the English body lookup: any
                // eyebrowEn not matched earlier in that when shows the results description.
                LaboratoryActionCard(
                    scale = scale,
                    accent = LabPurple,
                    background = Color(0xFFF7EDFF),
                    eyebrowEn = "MY LAB RESULTS",
                    titleMy = "ကျွန်ုပ်၏ စစ်ဆေးမှုရလဒ်များ",
                    subtitleEn = "My Lab Results",
                    bodyMy = "စစ်ဆေးမှုရလဒ်များ၊ PDF Report နှင့် ယခင်မှတ်တမ်းများကို တစ်နေရာတည်းတွင် ကြည့်ရှုပါ။",
                    icon = Icons.Outlined.Description,
                    features = listOf(
                        LabFeature(Icons.Outlined.UploadFile, "Upload Result", "ရလဒ်တင်ရန်"),
                        LabFeature(Icons.Outlined.DocumentScanner, "AI Document Read", "AI ဖြင့် စာရွက်ဖတ်ရန်"),
                        LabFeature(Icons.Outlined.Description, "PDF Report", "PDF ရလဒ်"),
                        LabFeature(Icons.Outlined.History, "History", "မှတ်တမ်း")
                    ),
                    language = language,
                    onClick = { navigate("My Lab Results") }
                )

                // The notice follows the last card inside the same spaced column; the Spacer after
                // it adds extra room at the bottom of the scrollable content.
                LaboratoryNotice(scale = scale, language = language)
                Spacer(Modifier.height(8.dp * scale))
            }
        }
    }
}

/**
 * A white bar holding the back button, a teal badge and a title block that takes all remaining
 * width through weight(1f), followed by an optional language switch.
 */
@Composable
private fun LaboratoryHeader(
    scale: Float,
    language: String,
    onBack: () -> Unit
) {
    // This setter is the only path by which the header changes the language; each toggle button
    // calls it with "en" or "my".
    val setLanguage = LocalSetLanguage.current

    // heightIn sets only a minimum, so when the title and subtitle each wrap to two lines the bar
    // can grow taller than 66dp times scale.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .heightIn(min = 66.dp * scale)
            .padding(horizontal = 8.dp * scale, vertical = 5.dp * scale),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack, modifier = Modifier.size(36.dp * scale)) {
            Icon(Icons.Outlined.ArrowBack, "Back", Modifier.size(25.dp * scale), LabInk)
        }
        Box(
            modifier = Modifier
                .size(47.dp * scale)
                .clip(CircleShape)
                .background(Color(0xFFDDF5F0)),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Outlined.Biotech, null, Modifier.size(30.dp * scale), LabTeal)
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp * scale, end = 4.dp * scale)
        ) {
            // The title size is AppTextScale.pageTitle directly, not multiplied by scale, so it
            // does not follow the width-based scale. Its line height is 1.5 times that size.
            Text(
                labText(language, "Laboratory", "ဓာတ်ခွဲခန်း"),
                color = LabInk,
                fontSize = AppTextScale.pageTitle,
                fontWeight = FontWeight.Bold,
                lineHeight = AppTextScale.pageTitle * 1.5f,
                maxLines = 2
            )
            // Both header lines allow up to two lines before truncating.
            Text(
                labText(
                    language,
                    "Tests, packages and results",
                    "စစ်ဆေးမှု၊ နမူနာယူမှုနှင့် ရလဒ်များ"
                ),
                color = LabMuted,
                fontSize = AppTextScale.caption,
                maxLines = 2
            )
        }

        // When LocalPersistentLanguageBar is true, both the globe icon and the toggle are omitted;
        // the 4dp spacer between them stays either way.
        if (!LocalPersistentLanguageBar.current) {
            Icon(Icons.Outlined.Language, null, Modifier.size(18.dp * scale), LabInk)
        }
        Spacer(Modifier.width(4.dp * scale))

        if (!LocalPersistentLanguageBar.current) {
            // Providing 0.dp turns off Material's minimum touch-target enlargement for the buttons
            // inside, so each TextButton can be exactly 31dp times scale tall.
            // defaultMinSize(minWidth = 1.dp) likewise replaces the button's default minimum
            // width, so a short label stays compact.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                Row(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Color(0xFFF8FBFB))
                        .border(1.dp, Color(0xFFDDE7E8), CircleShape)
                        .padding(2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each pair is a language code and its label in its own script. The button
                    // whose code equals the current language gets the mint container, teal text
                    // and SemiBold weight; the other stays transparent with ink text.
                    listOf("en" to "English", "my" to "မြန်မာ").forEach { (code, label) ->
                        TextButton(
                            onClick = { setLanguage(code) },
                            modifier = Modifier
                                .height(31.dp * scale)
                                .defaultMinSize(minWidth = 1.dp),
                            shape = CircleShape,
                            colors = ButtonDefaults.textButtonColors(
                                containerColor = if (language == code) {
                                    Color(0xFFD5F2EC)
                                } else {
                                    Color.Transparent
                                }
                            ),
                            contentPadding = PaddingValues(horizontal = 8.dp * scale)
                        ) {
                            // Unlike the unscaled page title, the toggle label is 9.3sp times
                            // scale passed through AppTextScale.standard.
                            Text(
                                label,
                                color = if (language == code) LabTeal else LabInk,
                                fontSize = AppTextScale.standard(9.3f.sp * scale),
                                fontWeight = if (language == code) {
                                    FontWeight.SemiBold
                                } else {
                                    FontWeight.Normal
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The hero is a layered Box whose children draw in order: the photo at the bottom, the gradient
 * wash over it, and the text column on top.
 */
@Composable
private fun LaboratoryHero(
    scale: Float,
    language: String
) {
    // padding comes before clip, so the 12dp-times-scale side margins sit outside the rounded
    // corners. The banner is at least 154dp times scale tall and grows if the text column needs
    // more.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp * scale, vertical = 5.dp * scale)
            .heightIn(min = 154.dp * scale)
            .clip(RoundedCornerShape(18.dp * scale))
            .background(Color(0xFFEAF7FA)),
        contentAlignment = Alignment.TopStart
    ) {
        // matchParentSize sizes this layer to the Box without taking part in its measurement, so
        // the photo follows whatever height the text column and heightIn produce. ContentScale.Fit
        // with CenterEnd keeps the whole image visible and pinned to the right, and the background
        // colour fills any gap.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(Color(0xFFEAF7FA)),
            contentAlignment = Alignment.CenterEnd
        ) {
            Image(
                painter = painterResource(R.drawable.laboratory_hero_photo),
                contentDescription = "Laboratory testing",
                modifier = Modifier.fillMaxSize(),
                alignment = Alignment.CenterEnd,
                contentScale = ContentScale.Fit
            )
        }

        // The wash is nearly opaque up to 33% of the width, fades through alpha 0.93, 0.62 and
        // 0.16, and is fully transparent from 74% onward. The left area behind the text therefore
        // reads as solid, while the right part shows the photo.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        0f to Color(0xFFF5FCFC),
                        0.33f to Color(0xFFF5FCFC).copy(alpha = 0.99f),
                        0.46f to Color(0xFFF5FCFC).copy(alpha = 0.93f),
                        0.56f to Color(0xFFF5FCFC).copy(alpha = 0.62f),
                        0.65f to Color(0xFFF5FCFC).copy(alpha = 0.16f),
                        0.74f to Color.Transparent,
                        1f to Color.Transparent
                    )
                )
        )

        // fillMaxWidth(0.59f) keeps the text inside the left 59% of the banner, the part covered
        // by the denser end of the gradient.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.59f)
                .padding(
                    start = 16.dp * scale,
                    top = 13.dp * scale,
                    end = 2.dp * scale,
                    bottom = 12.dp * scale
                ),
            verticalArrangement = Arrangement.Center
        ) {
            // The tagline and the headline below it are fixed English strings in both languages;
            // only the third line goes through labText.
            Text(
                "ACCURATE TESTS. BETTER CARE.",
                color = LabTeal,
                fontSize = AppTextScale.standard(8.4f.sp * scale),
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(5.dp * scale))
            Text(
                "Your tests, results\nand care — all in one place.",
                color = LabInk,
                fontSize = AppTextScale.standard(16.8f.sp * scale),
                fontWeight = FontWeight.ExtraBold,
                lineHeight = AppTextScale.standard(16.8f.sp * scale) * 1.5f
            )
            Spacer(Modifier.height(6.dp * scale))
            Text(
                labText(
                    language,
                    "Fast, clear and connected laboratory care.",
                    "ဓာတ်ခွဲစစ်ဆေးမှုမှ ရလဒ်အထိ လွယ်ကူစွာ စီမံပါ။"
                ),
                color = LabInk.copy(alpha = 0.82f),
                fontSize = AppTextScale.standard(8.8f.sp * scale),
                lineHeight = AppTextScale.standard(8.8f.sp * scale) * 1.5f,
                maxLines = 2
            )
        }
    }
}

/**
 * The whole Surface is the tap target for onClick; the chevron and feature chips have no handlers
 * of their own.
 */
@Composable
private fun LaboratoryActionCard(
    scale: Float,
    accent: Color,
    background: Color,
    eyebrowEn: String,
    titleMy: String,
    subtitleEn: String,
    bodyMy: String,
    icon: ImageVector,
    features: List<LabFeature>,
    language: String,
    onClick: () -> Unit
) {
    // The border uses the accent at 24% alpha. Both the 1dp border and the 2dp shadow stay the
    // same regardless of scale.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp * scale),
        color = Color.White,
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.24f))
    ) {
        // The gradient runs from the card's tint on the left to white on the right and is drawn
        // beneath the 12dp-times-scale padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.horizontalGradient(
                        listOf(background, Color.White)
                    )
                )
                .padding(12.dp * scale)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(69.dp * scale)
                        .clip(RoundedCornerShape(16.dp * scale))
                        .background(accent.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The card icon is 39dp times scale inside a 69dp tile tinted with the accent
                    // at 12% alpha.
                    Icon(icon, null, Modifier.size(39.dp * scale), accent)
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 12.dp * scale, end = 7.dp * scale),
                    verticalArrangement = Arrangement.spacedBy(2.dp * scale)
                ) {
                    // In Burmese mode this accent line shows titleMy; otherwise it shows the
                    // upper-case eyebrowEn. subtitleEn below it is shown in both languages, so the
                    // English service name always appears.
                    Text(
                        text = if (language == "my") titleMy else eyebrowEn,
                        color = accent,
                        fontSize = AppTextScale.standard(12.8f.sp * scale),
                        fontWeight = FontWeight.Bold,
                        lineHeight = AppTextScale.standard(12.8f.sp * scale) * 1.5f,
                        maxLines = 2
                    )
                    Text(
                        subtitleEn,
                        color = LabInk,
                        fontSize = AppTextScale.standard(10.3f.sp * scale),
                        fontWeight = FontWeight.Medium
                    )
                    // The English body is looked up by eyebrowEn rather than passed in. The three
                    // named eyebrows each get their own sentence, and every other value, including
                    // "MY LAB RESULTS", gets the results sentence. A card with a new eyebrowEn
                    // therefore needs a new branch here. Both languages truncate at three lines.
                    Text(
                        text = if (language == "my") {
                            bodyMy
                        } else {
                            when (eyebrowEn) {
                                "LAB TEST / PACKAGE BOOKING" -> "Search tests or packages, choose a laboratory and reserve an available slot."
                                "HOME SAMPLE COLLECTION" -> "Choose tests and schedule a trained collector to visit your address."
                                "FIND NEARBY LABORATORY" -> "Find laboratories near your current location and check useful service details."
                                else -> "Review pending and ready results, PDF reports and previous test history."
                            }
                        },
                        color = LabMuted,
                        fontSize = AppTextScale.standard(8.5f.sp * scale),
                        lineHeight = AppTextScale.standard(8.5f.sp * scale) * 1.5f,
                        maxLines = 3
                    )
                }
                Box(
                    modifier = Modifier
                        .size(40.dp * scale)
                        .clip(CircleShape)
                        .background(accent.copy(alpha = 0.10f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Outlined.ChevronRight,
                        null,
                        Modifier.size(27.dp * scale),
                        accent
                    )
                }
            }
            Spacer(Modifier.height(10.dp * scale))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(13.dp * scale))
                    .background(Color.White.copy(alpha = 0.83f))
                    .padding(horizontal = 3.dp * scale, vertical = 8.dp * scale),
                verticalAlignment = Alignment.Top
            ) {
                // Each feature column has weight 1f, so the chips share the row equally whatever
                // their label length. An empty list leaves the white row with only its padding.
                features.forEachIndexed { index, feature ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 1.dp * scale),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            feature.icon,
                            null,
                            Modifier.size(18.dp * scale),
                            accent
                        )
                        Spacer(Modifier.height(3.dp * scale))
                        // Feature labels use the smallest text on the screen, 6.7sp times scale,
                        // and wrap to at most two lines within their equal-width column.
                        Text(
                            labText(language, feature.en, feature.my),
                            color = LabMuted,
                            fontSize = AppTextScale.standard(6.7f.sp * scale),
                            fontWeight = FontWeight.Medium,
                            lineHeight = AppTextScale.standard(6.7f.sp * scale) * 1.5f,
                            maxLines = 2
                        )
                    }
                    // Dividers go only between columns. With four features, indices 0, 1 and 2
                    // each add one, giving three dividers, and the last column gets none.
                    if (index < features.lastIndex) {
                        VerticalDivider(
                            modifier = Modifier.height(31.dp * scale),
                            color = accent.copy(alpha = 0.18f)
                        )
                    }
                }
            }
        }
    }
}

/**
 * A static preparation notice; unlike the action cards, its Surface has no onClick, border or
 * shadow.
 */
@Composable
private fun LaboratoryNotice(
    scale: Float,
    language: String
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp * scale),
        color = Color(0xFFE7F7F4)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp * scale),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(38.dp * scale)
                    .clip(CircleShape)
                    .background(LabTeal.copy(alpha = 0.10f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Outlined.Info, null, Modifier.size(25.dp * scale), LabTeal)
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp * scale)
            ) {
                // The title and body both go through labText. The body has no maxLines, so the
                // longer Burmese text wraps freely and makes the notice taller.
                Text(
                    labText(language, "Before your test", "စစ်ဆေးမှုမပြုမီ သိထားရန်"),
                    color = LabInk,
                    fontSize = AppTextScale.standard(12.3f.sp * scale),
                    fontWeight = FontWeight.Bold
                )
                Text(
                    labText(
                        language,
                        "Follow fasting or preparation instructions from the laboratory and bring requested identification or previous reports.",
                        "အစာရှောင်ရန်၊ ဆေးဝါးနှင့် ပြင်ဆင်မှုဆိုင်ရာ ဓာတ်ခွဲခန်းညွှန်ကြားချက်များကို လိုက်နာပြီး လိုအပ်သော အထောက်အထားနှင့် ယခင်ရလဒ်များကို ယူဆောင်ပါ။"
                    ),
                    color = LabMuted,
                    fontSize = AppTextScale.standard(8.8f.sp * scale),
                    lineHeight = AppTextScale.standard(8.8f.sp * scale) * 1.5f
                )
            }
            // A trailing decorative icon at 38% alpha with a null content description, like the
            // other decorative icons on this screen.
            Icon(
                Icons.Outlined.Assignment,
                null,
                Modifier.size(33.dp * scale),
                LabTeal.copy(alpha = 0.38f)
            )
        }
    }
}
