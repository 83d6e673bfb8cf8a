/*
 * Builds the landing screen for the charity and rescue section in Jetpack Compose, with a
 * scrolling body of header, hero, four action cards and a notice, and two columns of side panels.
 * CharityRescueLandingScreen measures the window and asks rememberIsWideCharityCanvas whether to
 * use the wide layout. CharityPageLayout then places the body either between the panels or above
 * them. The body works out one scale factor from its own width and passes it down, so every size
 * in the header, hero, cards and notice grows and shrinks together. Text picks English or the
 * alternative string through charityText, based on the language string read from LocalLanguage.
 * Every way out of the screen is a call to the navigate callback with a string key, or onBack;
 * while the screen is shown it also switches the inline language header on through a composition
 * local.
 */
package com.example.onehealth.charity

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Support
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AssignmentTurnedIn
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.Paid
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material.icons.outlined.VolunteerActivism
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.R
import com.example.onehealth.core.i18n.LocalInlineLanguageHeader
import com.example.onehealth.core.i18n.LocalLanguage
import com.example.onehealth.core.i18n.LocalPersistentLanguageBar
import com.example.onehealth.core.i18n.LocalSetLanguage
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.ui.AppTextScale
import com.example.onehealth.ui.StatusPill

/**
 * Private palette used by name in the header, hero, cards and panels, so changing one value
 * recolors every place that uses it; the panels use the red, blue and orange values as their
 * button tints.
 */
private val CharityInk = Color(0xFF073B4C)
private val CharityMuted = Color(0xFF70858D)
private val CharityTeal = Color(0xFF079B83)
private val CharityRed = Color(0xFFE6365A)
private val CharityBlue = Color(0xFF1595D1)
private val CharityOrange = Color(0xFFE16A08)

// Accents of the use-case tiles.
val CharityGradientPink = Color(0xFFE4407A)
/**
 * These accents are public, unlike the palette above, so code outside this file can use them; in
 * this file only AffectedUseCases refers to them.
 */
val CharityGradientBlue = Color(0xFF2B7FD8)
val CharityGradientGreen = Color(0xFF23A35A)
val CharityGradientPurple = Color(0xFF8257E6)
val CharityGradientOrange = Color(0xFFE8782A)

/**
 * Every panel action goes through navigate with a Routes constant; the cards of the body go through
 * navigate too, and onBack is wired to the floating back button and the body's header.
 */
@Composable
fun CharityRescueLandingScreen(modifier: Modifier = Modifier, onBack:()->Unit, navigate:(String)->Unit){
    // Read once here and passed down as a plain string, so the body and its children take the
    // language as a parameter instead of reading the local themselves.
    val language = LocalLanguage.current
    // Called below as a function taking a Boolean. The effect is keyed on Unit, so it keeps the
    // value from the first composition, and that same value is the one called with false on
    // dispose.
    val inlineHeader = LocalInlineLanguageHeader.current
    // Show the inline language header while this screen is on display.
    DisposableEffect(Unit) { inlineHeader(true); onDispose { inlineHeader(false) } }
    // Inside this scope maxWidth is the full width given to the screen, and
    // rememberIsWideCharityCanvas uses it to choose the layout. The 1100dp passed to
    // CharityPageLayout caps only the centered row in wide mode. The floating back button is drawn
    // only by the wide branch, and the four panel buttons send DONOR_PROFILE, RESCUE_ACTIVITY,
    // SOS_OVERVIEW and LOGIN from Routes.
    BoxWithConstraints(modifier.fillMaxSize().background(Color(0xFFF6FBFB)), content={
        val wide = rememberIsWideCharityCanvas()
        CharityPageLayout(wide=wide, maxWidth=1100.dp, floating={ CharityBackButton(onBack=onBack) }, side={ CharityInfoPanel(title="Blood donation is urgent and precious", body="Priorities and quantities vary by hospital and patient need. Always confirm details with the verified hospital requester and follow safety checklists before donating.", chips=listOf("Verified requester","Safety checks","Coordinate with hospital")); Spacer(Modifier.height(18.dp)); CharityNotice(text="Platform role: Trust layer only. Medical handlers provide instructions directly.") }, side2={ CharityInfoPanel(title="What you will see", body="Open rescue feed of urgent blood requests, filters by blood type and location, and detailed donor pages with hospital verification and safety confirmations.", chips=listOf("Open feed","Donor details","Safety gates")); Spacer(Modifier.height(18.dp)); CharityPanelButton(title="Set up donor profile", body="Profile setup is required before responding to requests.", actionText="Edit", containerColor=CharityRed, contentColor=CharityInk, onClick={ navigate(Routes.DONOR_PROFILE) }); Spacer(Modifier.height(16.dp)); CharityPanelButton(title="My rescue activity", body="Track your accepted, declined, and completed requests.", actionText="View activity", containerColor=CharityBlue, contentColor=CharityInk, onClick={ navigate(Routes.RESCUE_ACTIVITY) }); Spacer(Modifier.height(16.dp)); CharityPanelButton(title="Emergency SOS", body="Access emergency guidance, nearby hospital, and safety flow.", actionText="Open SOS", containerColor=CharityOrange, contentColor=CharityInk, onClick={ navigate(Routes.SOS_OVERVIEW) }); Spacer(Modifier.height(16.dp)); CharityPanelButton(title="Login to continue", body="Browse every report first, then login only when protected actions like registering, blood donation, anomalous materials, or verification are needed.", actionText="Login", containerColor=CharityBlue, contentColor=CharityInk, onClick={ navigate(Routes.LOGIN) }) }) { CharityRescueLandingBody(language, onBack, navigate) }
    })
}

/**
 * Returns the second string only when the language is exactly "my". Any other value, including
 * "en", an empty string or an unknown code, falls back to the English text.
 */
private fun charityText(language:String,en:String,my:String):String = if(language=="my") my else en

// Lays out the charity rescue landing content: a scrolling column with the header, the hero,
// four action cards with their feature lists, and the notice.
@Composable
fun BoxWithConstraintsScope.CharityRescueLandingBody(
    language: String,
    onBack: () -> Unit,
    navigate: (String) -> Unit
) {
    // Dividing Dp by Dp gives a plain Float ratio against a 393dp reference width. For example,
    // 360dp gives about 0.916, 320dp gives 0.814 and is raised to 0.86, and 600dp gives 1.527 and
    // is lowered to 1.22. In wide mode, a 1100dp window leaves about 413dp for this body, so the
    // scale is about 1.05.
    val scale = (maxWidth / 393.dp).coerceIn(0.86f, 1.22f)
    // fillMaxSize with verticalScroll needs a bounded height. CharityPageLayout always supplies
    // one: the window height when stacked, or the row height when wide.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .testTag("charity-rescue-landing")
    ) {
        // The header and hero sit outside the padded column below, so they reach the full width of
        // the body.
        CharityLandingHeader(scale, language, onBack)
        CharityHero(scale, language)
        // At scale 1 this gives 14dp side padding and 9dp gaps between the cards; every value
        // moves with the scale.
        Column(
            modifier = Modifier.padding(
                horizontal = 14.dp * scale,
                vertical = 9.dp * scale
            ),
            verticalArrangement = Arrangement.spacedBy(9.dp * scale)
        ) {
            // Tapping this card calls openRequestHelp, which sends the fixed key "Request Aid" to
            // navigate.
            CharityActionCard(
                scale = scale,
                accent = CharityRed,
                background = Color(0xFFFDEEF2),
                eyebrow = "FOR PEOPLE WHO NEED HELP",
                eyebrowMy = "အကူအညီလိုအပ်သူများအတွက်",
                title = "Request Help",
                titleMy = "အကူအညီတောင်းရန်",
                description = "Request emergency, rescue or essential assistance from nearby support teams.",
                descriptionMy = "အရေးပေါ်အကူအညီ၊ ကယ်ဆယ်ရေး သို့မဟုတ် အခြေခံလိုအပ်ချက်များအတွက် အကူအညီတောင်းပါ။",
                icon = Icons.Outlined.VolunteerActivism,
                features = listOf(
                    CharityFeature(Icons.Outlined.Description, "Request form", "တောင်းဆိုမှု တင်ရန်"),
                    CharityFeature(Icons.Outlined.LocationOn, "Location", "တည်နေရာ ဖြည့်ရန်"),
                    CharityFeature(Icons.Outlined.WarningAmber, "Urgency", "အရေးပေါ် အဆင့်ရွေးရန်"),
                    CharityFeature(Icons.Outlined.NotificationsNone, "Updates", "အသိပေးချက် ရယူရန်")
                ),
                language = language,
                onClick = { openRequestHelp(navigate) }
            )
            // Tapping this card calls openOrganizations, which sends "Charity Map".
            CharityActionCard(
                scale = scale,
                accent = CharityBlue,
                background = Color(0xFFEEF7FD),
                eyebrow = "RESCUE & COMMUNITY NETWORK",
                eyebrowMy = "ကယ်ဆယ်ရေးနှင့် လူမှုကူညီရေးအဖွဲ့များ",
                title = "Find Organizations",
                titleMy = "အဖွဲ့အစည်းများ ရှာရန်",
                description = "Find nearby verified charity, rescue and community response organizations.",
                descriptionMy = "သင့်တည်နေရာအနီးရှိ ကယ်ဆယ်ရေးအဖွဲ့များ၊ လူမှုကူညီရေးအဖွဲ့များနှင့် ဆက်သွယ်ပါ။",
                icon = Icons.Outlined.Groups,
                features = listOf(
                    CharityFeature(Icons.Outlined.Apartment, "Nearby", "အနီးအနားရှိ အဖွဲ့များ"),
                    CharityFeature(Icons.Outlined.Verified, "Verified", "မှတ်ပုံတင်ထားသော အဖွဲ့များ"),
                    CharityFeature(Icons.Outlined.Call, "Hotlines", "ဆက်သွယ်ရန် ဖုန်းနံပါတ်များ"),
                    CharityFeature(Icons.Outlined.Map, "Service area", "ဝန်ဆောင်မှု နယ်မြေများ")
                ),
                language = language,
                onClick = { openOrganizations(navigate) }
            )
            // Tapping this card calls openDonate, which sends "Charity Donations".
            CharityActionCard(
                scale = scale,
                accent = CharityOrange,
                background = Color(0xFFFFF7E9),
                eyebrow = "FOR PEOPLE WHO WANT TO GIVE",
                eyebrowMy = "လှူဒါန်းလိုသူများအတွက်",
                title = "Donate",
                titleMy = "လှူဒါန်းရန်",
                description = "Support people in need with money, supplies and verified relief campaigns.",
                descriptionMy = "ငွေကြေး သို့မဟုတ် ပစ္စည်းများဖြင့် လိုအပ်သူများကို ကူညီလှူဒါန်းပါ။",
                icon = Icons.Outlined.FavoriteBorder,
                features = listOf(
                    CharityFeature(Icons.Outlined.Paid, "Money", "ငွေကြေး လှူဒါန်းခြင်း"),
                    CharityFeature(Icons.Outlined.Inventory2, "Items", "ပစ္စည်း လှူဒါန်းခြင်း"),
                    CharityFeature(Icons.Outlined.Campaign, "Campaigns", "လှူဒါန်းမှု ကမ်ပိန်းများ"),
                    CharityFeature(Icons.Outlined.ReceiptLong, "Records", "လှူဒါန်းမှု မှတ်တမ်း")
                ),
                language = language,
                onClick = { openDonate(navigate) }
            )
            // This card has only two features, so its strip splits the width into halves with a
            // single divider. It opens "Charity Org Registration".
            CharityActionCard(
                scale = scale,
                accent = CharityTeal,
                background = Color(0xFFEAF8F4),
                eyebrow = "FOR ORGANIZATION APPLICANTS",
                eyebrowMy = "အဖွဲ့အစည်း မှတ်ပုံတင်လိုသူများအတွက်",
                title = "Register Organization",
                titleMy = "အဖွဲ့အစည်း မှတ်ပုံတင်ရန်",
                description = "Upload your certificate, license or authorization document and track verification in OneHealth.",
                descriptionMy = "မှတ်ပုံတင်လက်မှတ်၊ လိုင်စင် သို့မဟုတ် ခွင့်ပြုချက်စာရွက်ကို တင်ပြီး စစ်ဆေးမှုအခြေအနေကို ကြည့်ပါ။",
                icon = Icons.Outlined.Verified,
                features = listOf(
                    CharityFeature(Icons.Outlined.Description, "Camera / Upload", "ဓာတ်ပုံရိုက် / ဖိုင်တင်ရန်"),
                    CharityFeature(Icons.Outlined.NotificationsNone, "Approval in Messages", "Messages မှ အတည်ပြုချက်ရယူရန်")
                ),
                language = language,
                onClick = { openOrganizationRegistration(navigate) }
            )
            // This is the overload that takes a scale and a language, not the one that takes a
            // String and is used in the side panel; Kotlin picks between them by the argument
            // types.
            CharityNotice(scale, language)
            // Adds space below the notice at the end of the scroll, scaled like the rest of the
            // body.
            Spacer(Modifier.height(7.dp * scale))
        }
    }
}

/**
 * Six use-case options, each with a short key, an English title and body, a drawable resource, a
 * Material icon and two colors, built once when the file is loaded.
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
 * Each helper sends one literal key to navigate. These keys are written here and are not taken
 * from Routes, so renaming a destination means changing it in both places.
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
    // Read from the composition and passed to the language switch as its onChange callback, so
    // choosing a language here goes through the same setter that the rest of the app provides.
    val setLanguage = LocalSetLanguage.current
    // The minimum height scales, for example 63dp at scale 1 and about 54.2dp at 0.86, but the 5dp
    // vertical padding stays fixed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .heightIn(min = (63f * scale).dp)
            .padding(horizontal = (9f * scale).dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The back button is 36dp times the scale, which is smaller than the usual 48dp touch
        // target when the scale is below 1.33.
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
        // weight(1f) gives the title block all the width left over, which pushes the globe icon
        // and the language switch to the end of the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = (8f * scale).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The font size comes straight from AppTextScale.pageTitle and does not change with
            // the scale; only the line height is multiplied by it.
            Text(
                text = charityText(language, "Charity & Rescue", "\u101c\u103e\u1030\u1012\u102b\u1014\u103a\u1038\u1019\u103e\u102f\u1014\u103e\u1004\u1037\u103a \u1000\u101a\u103a\u1006\u101a\u103a\u101b\u1031\u1038"),
                color = CharityInk,
                fontSize = AppTextScale.pageTitle,
                fontWeight = FontWeight.Bold,
                lineHeight = (25f * scale).sp
            )
            // Limited to two lines, so a longer translation is cut off instead of making the
            // header taller.
            Text(
                text = charityText(language, "Care. Rescue. Community.", "\u1000\u1030\u100a\u102e\u1019\u103e\u102f \u2022 \u1000\u101a\u103a\u1006\u101a\u103a\u101b\u1031\u1038 \u2022 \u101c\u1030\u1019\u103e\u102f\u1021\u101e\u102d\u102f\u1004\u103a\u1038\u1021\u101d\u102d\u102f\u1004\u103a\u1038"),
                color = CharityMuted,
                fontSize = AppTextScale.caption,
                maxLines = 2
            )
        }
        // When a persistent language bar is provided, both the globe icon and the switch are left
        // out, but the spacer between them is still laid out.
        if (!LocalPersistentLanguageBar.current) {
            Icon(
                imageVector = Icons.Outlined.Language,
                contentDescription = null,
                modifier = Modifier.size((18f * scale).dp),
                tint = CharityInk
            )
        }
        Spacer(Modifier.width((7f * scale).dp))
        // Checked a second time here because the spacer sits between the two conditional parts.
        if (!LocalPersistentLanguageBar.current) {
            // Drop the minimum touch target so the compact language switch fits in the header.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                AppLanguageSwitch(selected = language, onChange = setLanguage)
            }
        }
    }
}

// Language switcher in the landing header: a row of pill buttons, one per language, where the
// selected language is highlighted.
@Composable
private fun LanguageSwitch(scale: Float, language: String, setLanguage: (String) -> Unit) {
    // The clip comes before the background and border, so both follow the circular shape, and the
    // 2dp inner padding leaves a ring around the buttons.
    Row(
        modifier = Modifier.clip(CircleShape).background(Color(0xFFF8FBFB)).border(1.dp, Color(0xFFDDE7E8), CircleShape).padding(2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // There are two fixed choices. The background, text color and weight all come from the
        // same language == code test, so a language value other than "en" or "my" leaves both
        // buttons unhighlighted. Clicking a button only calls setLanguage with its code.
        listOf("en" to "English", "my" to "မြန်မာ").forEach { (code, label) ->
            TextButton(
                onClick = { setLanguage(code) },
                modifier = Modifier.height((32f * scale).dp).defaultMinSize(minWidth = 1.dp),
                shape = CircleShape,
                contentPadding = PaddingValues(horizontal = (9f * scale).dp),
                colors = ButtonDefaults.textButtonColors(
                    containerColor = if (language == code) Color(0xFFDCEFEB) else Color.Transparent
                )
            ) { Text(label, color = if (language == code) CharityTeal else CharityInk, fontSize = AppTextScale.standard((10.5f * scale).sp), fontWeight = if (language == code) FontWeight.SemiBold else FontWeight.Normal) }
        }
    }
}

// Hero section: a background image, a gradient overlay and the title block.
@Composable
private fun CharityHero(scale: Float, language: String) {
    // Children that use matchParentSize do not count toward the Box size, so the hero is as tall
    // as the text column or 150dp times the scale, whichever is greater. The picture and the
    // overlay then stretch to that height.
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
            // The picture is 220dp times the scale wide and as tall as the hero. Crop fills that
            // area and keeps the right edge of the image in view.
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
        // The text uses the left 56% of the width. The overlay is fully solid up to 38% and still
        // 96% opaque at 50%, so most of the text sits over a near-solid background.
        Column(
            Modifier.fillMaxWidth(0.56f).padding(start = (24f * scale).dp, top = (17f * scale).dp, end = (2f * scale).dp, bottom = (12f * scale).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This label is a single literal and is the same in both languages, unlike the two
            // texts below it.
            Text("Charity & Rescue", color = CharityTeal, fontSize = AppTextScale.standard((9.5f * scale).sp), fontWeight = FontWeight.Bold)
            Spacer(Modifier.height((5f * scale).dp))
            // The line height is the scaled font size times 1.5, and the text stops at four lines
            // so a long translation cannot push the hero taller without limit.
            Text(
                text = charityText(
                    language,
                    "Connecting people who need help with people who can help.",
                    "\u101c\u102d\u102f\u1021\u1015\u103a\u101e\u1030\u1019\u103b\u102c\u1038\u1014\u103e\u1004\u1037\u103a \u101c\u103e\u1030\u1012\u102b\u1014\u103a\u1038\u101e\u1030\u1019\u103b\u102c\u1038\u1000\u102d\u102f \u1001\u103b\u102d\u1010\u103a\u1006\u1000\u103a\u1015\u1031\u1038\u101e\u100a\u103a\u104b"
                ),
                color = CharityInk, fontSize = AppTextScale.standard((19.5f * scale).sp), fontWeight = FontWeight.Bold, lineHeight = AppTextScale.standard((19.5f * scale).sp) * 1.50f, maxLines = 4
            )
            Spacer(Modifier.height((6f * scale).dp))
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

// Clickable action card: a full-width bordered surface whose corner radius follows the scale.
@Composable
private fun CharityActionCard(
    scale: Float,
    accent: Color,
    background: Color,
    eyebrow: String,
    eyebrowMy: String,
    title: String,
    titleMy: String,
    description: String,
    descriptionMy: String,
    icon: ImageVector,
    features: List<CharityFeature>,
    language: String,
    onClick: () -> Unit,
) {
    // Surface with onClick makes the whole card one click target. The corner radius follows the
    // scale, for example 19dp at 1 and about 16.3dp at 0.86. The border uses the accent at 19%
    // alpha.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(19.dp * scale),
        color = background,
        shadowElevation = 1.dp,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.19f)),
        modifier = Modifier
            .fillMaxWidth()
            .testTag("charity-action-card"),
    ) {
        // Only forwards arguments; the English strings are renamed with an En suffix, and onClick
        // stays on the Surface.
        CharityActionCardContent(
            scale = scale,
            accent = accent,
            icon = icon,
            eyebrowEn = eyebrow,
            eyebrowMy = eyebrowMy,
            titleEn = title,
            titleMy = titleMy,
            bodyEn = description,
            bodyMy = descriptionMy,
            features = features,
            language = language,
        )
    }
}

// Content of the action card: decorated background, header row and the feature strip below it.
@Composable
private fun CharityActionCardContent(
    accent: Color,
    scale: Float,
    features: List<CharityFeature>,
    language: String,
    icon: ImageVector,
    eyebrowEn: String,
    eyebrowMy: String,
    titleEn: String,
    titleMy: String,
    bodyEn: String,
    bodyMy: String
) {
    // The Canvas comes first, so it is drawn behind the column. Because it uses matchParentSize,
    // it takes the card's size without changing it. The Surface clips to its rounded shape, which
    // trims the oversized ovals.
    Box(contentAlignment = Alignment.TopStart) {
        Canvas(modifier = Modifier.matchParentSize()) {
            // The ovals are drawn first and the short line on top of them; swapping the two calls
            // would hide the line under the white oval.
            charityActionCardCanvasLambda(accent = accent, canvas = this)
            charityActionCardCanvas(accent = accent, canvas = this)
        }
        // One padding value scaled on all sides, for example 10dp at scale 1.
        Column(
            modifier = Modifier.padding((10f * scale).dp),
            verticalArrangement = Arrangement.spacedBy((8f * scale).dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The minimum height keeps cards with short text the same height as the others, for
            // example 92dp at scale 1.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = (92f * scale).dp)
                    .padding(horizontal = (4f * scale).dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The accent tile is 72dp times the scale, with the accent at 9.5% alpha behind an
                // icon of 38dp times the scale.
                Box(
                    modifier = Modifier
                        .size((72f * scale).dp)
                        .background(accent.copy(alpha = 0.095f), RoundedCornerShape((18f * scale).dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size((38f * scale).dp),
                        tint = accent
                    )
                }
                Spacer(modifier = Modifier.width((16f * scale).dp))
                // weight(1f) places the text between the icon tile and the chevron, so long titles
                // wrap instead of pushing the chevron off the card.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy((3f * scale).dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = charityText(language, eyebrowEn, eyebrowMy),
                        color = accent,
                        fontSize = AppTextScale.standard((8.4f * scale).sp),
                        fontWeight = FontWeight.Bold,
                        lineHeight = AppTextScale.standard((8.4f * scale).sp) * 1.5f,
                        maxLines = 2
                    )
                    Text(
                        text = charityText(language, titleEn, titleMy),
                        color = CharityInk,
                        fontSize = AppTextScale.standard((19.5f * scale).sp),
                        fontWeight = FontWeight.Bold,
                        lineHeight = AppTextScale.standard((19.5f * scale).sp) * 1.5f,
                        maxLines = 2
                    )
                    // The description stops at three lines and the eyebrow and title at two each,
                    // which keeps the header row height within bounds.
                    Text(
                        text = charityText(language, bodyEn, bodyMy),
                        color = Color(0xFF607781),
                        fontSize = AppTextScale.standard((10.5f * scale).sp),
                        lineHeight = AppTextScale.standard((10.5f * scale).sp) * 1.5f,
                        maxLines = 3
                    )
                }
                Spacer(modifier = Modifier.width((5f * scale).dp))
                // The chevron has no content description and no click handler of its own; taps on
                // it reach the Surface.
                Box(
                    modifier = Modifier
                        .size((39f * scale).dp)
                        .background(accent.copy(alpha = 0.100f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Outlined.ChevronRight,
                        contentDescription = null,
                        modifier = Modifier.size((29f * scale).dp),
                        tint = accent
                    )
                }
            }
            // Uses the same accent as the header, so each card keeps a single color.
            CharityFeatureStrip(scale = scale, accent = accent, features = features, language = language)
        }
    }
}

/**
 * Multiplying by density turns dp values into pixels. At density 2, the line runs from (24px, 39%
 * of the height) to (32px, 42% of the height) with a 4px stroke and rounded ends.
 */
private fun charityActionCardCanvas(accent: Color, canvas: DrawScope) {
    canvas.run {
        drawLine(
            color = Color(0xFFC6D1DD).copy(alpha = 0.42f),
            start = Offset(12f * density, size.height * 0.39f),
            end = Offset(16f * density, size.height * 0.42f),
            strokeWidth = 2f * density,
            cap = StrokeCap.Round
        )
    }
}

// Draws two soft, oversized ovals behind the action card: a white highlight and a faint accent tint.
private fun charityActionCardCanvasLambda(
    accent: Color,
    canvas: DrawScope
) {
    // For a 360 by 200 pixel card, this oval spans x from -46.8 to 450 and y from -124 to 124, so
    // only its lower half lightens the top of the card.
    canvas.drawOval(
        color = Color.White.copy(alpha = 0.42f),
        topLeft = Offset(-canvas.size.width * 0.13f, -canvas.size.height * 0.62f),
        size = Size(canvas.size.width * 1.38f, canvas.size.height * 1.24f)
    )
    // For the same card, this oval spans y from 108 to 252, so the accent tint shows only on the
    // lower half, behind the feature strip.
    canvas.drawOval(
        color = accent.copy(alpha = 0.025f),
        topLeft = Offset(-canvas.size.width * 0.12f, canvas.size.height * 0.54f),
        size = Size(canvas.size.width * 1.48f, canvas.size.height * 0.72f)
    )
}

@Composable
private fun CharityFeatureStrip(
    scale: Float,
    accent: Color,
    features: List<CharityFeature>,
    language: String
) {
    // Background comes before padding, so the white panel at 56% alpha fills the whole rounded
    // area and the features are inset inside it. The minimum height of 47dp times the scale still
    // applies when the list is empty.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = (47.dp * scale))
            .background(
                color = Color.White.copy(alpha = 0.56f),
                shape = RoundedCornerShape(17.dp * scale)
            )
            .padding(horizontal = 5.dp * scale, vertical = 7.dp * scale),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A divider goes before every feature except the first, so n features get n - 1 dividers:
        // three for a card with four features, one for a card with two.
        features.forEachIndexed { index, feature ->
            if (index > 0) {
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .height(24.dp * scale)
                        .background(accent.copy(alpha = 0.17f))
                )
            }
            // Every feature gets weight(1f), so all columns are equally wide whatever their label
            // length, and the dividers take their fixed 1dp from the total first.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 3.dp * scale),
                verticalArrangement = Arrangement.spacedBy(3.dp * scale),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = feature.icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp * scale),
                    tint = accent
                )
                // Labels are centered and can wrap to two lines, because each column can be as
                // narrow as a quarter of the strip.
                Text(
                    text = charityText(language, feature.en, feature.my),
                    color = Color(0xFF647983),
                    fontSize = AppTextScale.standard((scale * 7.5f).sp),
                    textAlign = TextAlign.Center,
                    lineHeight = AppTextScale.standard((7.5f * scale).sp) * 1.5f,
                    maxLines = 2
                )
            }
        }
    }
}

@Composable
private fun CharityNotice(scale: Float, language: String) {
    // The corner radius scales like the action cards above it, and the fill color is the same one
    // used by the panel notice that takes a String.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("charity-notice"),
        shape = RoundedCornerShape(19.dp * scale),
        color = Color(0xFFEAF7F4)
    ) {
        CharityNoticeContent(scale, language)
    }
}

@Composable
private fun CharityNoticeContent(scale: Float, language: String) {
    Box {
        // Declared before the row, so this large, faint icon is drawn underneath the text,
        // anchored to the bottom-right corner.
        Icon(
            imageVector = Icons.Outlined.AssignmentTurnedIn,
            contentDescription = null,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = (13f * scale).dp).size((75f * scale).dp),
            tint = Color(0xFFBCE5DE)
        )

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = (13f * scale).dp, vertical = (13f * scale).dp),
            horizontalArrangement = Arrangement.spacedBy((10f * scale).dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier.size((36f * scale).dp).background(Color(0xFFD7F0EB), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Outlined.Info,
                    contentDescription = null,
                    modifier = Modifier.size((27f * scale).dp),
                    tint = CharityTeal
                )
            }

            // The end padding of 45dp times the scale narrows the text near the watermark icon,
            // which takes up about 88dp times the scale at the right edge.
            Column(
                modifier = Modifier.weight(1f).padding(end = (45f * scale).dp),
                verticalArrangement = Arrangement.spacedBy((4f * scale).dp)
            ) {
                Text(
                    text = charityText(language, "Important Notice", "အရေးကြီးအသိပေးချက်"),
                    color = CharityInk,
                    fontSize = AppTextScale.standard((15.5f * scale).sp),
                    fontWeight = FontWeight.Bold
                )

                // No line limit is set here, so the notice grows as tall as its text needs inside
                // the scrolling column.
                Text(
                    text = charityText(
                        language,
                        "Requests are reviewed and connected to verified organizations. Use an accurate location and verified information. Donation activity is recorded for transparency.",
                        "တောင်းဆိုမှုများကို စိစစ်ပြီး အသိအမှတ်ပြုထားသော အဖွဲ့အစည်းများနှင့် ချိတ်ဆက်ပေးပါသည်။ တိကျသော တည်နေရာနှင့် အချက်အလက်များကို အသုံးပြုပြီး လှူဒါန်းမှုများကို ပွင့်လင်းမြင်သာစွာ မှတ်တမ်းတင်ပါသည်။"
                    ),
                    color = CharityMuted,
                    fontSize = AppTextScale.standard((scale * 9.8f).sp),
                    lineHeight = AppTextScale.standard((scale * 9.8f).sp) * 1.5f
                )
            }
        }
    }
}

// The shell keys that the landing's panels and cards open.
object Routes {
    /**
     * These values are the exact strings passed to navigate, so each must match a key that the
     * navigate callback handles.
     */
    const val DONOR_PROFILE = "Blood"
    const val RESCUE_ACTIVITY = "Charity Rescue Activity"
    const val SOS_OVERVIEW = "Emergency"
    const val LOGIN = "account"
}

/**
 * Public entry points so the body cards navigate through named functions; each one delegates to a
 * private helper that sends its fixed key.
 */
fun openRequestHelp(navigate: (String) -> Unit) = charityRescueLandingNavigateRequestAid(navigate)
fun openOrganizations(navigate: (String) -> Unit) = charityRescueLandingNavigateCharityMap(navigate)
fun openDonate(navigate: (String) -> Unit) = charityRescueLandingNavigateCharityDonations(navigate)
fun openOrganizationRegistration(navigate: (String) -> Unit) = charityRescueLandingNavigateOrgRegistration(navigate)

/**
 * Plain data holder for the use-case options. iconRes holds a drawable resource id, while icon
 * holds a Material vector, so each option carries both an image resource and a vector icon.
 */
data class CharityOption(
    val key: String,
    val title: String,
    val body: String,
    val iconRes: Int,
    val isTransparentArt: Boolean,
    val accent: Color,
    val accent2: Color,
    val icon: ImageVector,
)

/**
 * Always passes a scale of 1, so the switch keeps the same size while the rest of the header
 * scales.
 */
@Composable
private fun AppLanguageSwitch(selected: String, onChange: (String) -> Unit) = LanguageSwitch(1f, selected, onChange)

/** Tablets and wide windows show the side panels beside the landing; phones below it. */
@Composable
fun BoxWithConstraintsScope.rememberIsWideCharityCanvas(): Boolean = remember(maxWidth) { maxWidth >= 840.dp }

/**
 * The maxWidth parameter shadows the scope's own maxWidth. Inside this function, maxWidth means
 * the cap passed in by the caller, not the measured width.
 */
@Composable
fun BoxWithConstraintsScope.CharityPageLayout(
    wide: Boolean,
    maxWidth: Dp,
    floating: @Composable () -> Unit,
    side: @Composable ColumnScope.() -> Unit,
    side2: @Composable ColumnScope.() -> Unit,
    content: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    // For example, a width of 839.9dp takes this stacked branch, and 840dp or more takes the
    // three-column one.
    if (!wide) {
        // The landing keeps the whole window and scrolls on its own; the panels follow below it.
        val height = maxHeight
        // The outer scroll reaches the panels. Its height constraint is unbounded, which is why
        // the body below needs a fixed height.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // maxHeight is read outside the scrolling column, while it is still bounded. Giving
            // the body that fixed height lets its own verticalScroll measure, which Compose does
            // not allow inside an unbounded parent that scrolls in the same direction.
            BoxWithConstraints(Modifier.fillMaxWidth().height(height)) { content() }
            Column(Modifier.padding(14.dp)) { side(); Spacer(Modifier.height(18.dp)); side2() }
        }
        // Returns early so the wide layout below is never composed in stacked mode.
        return
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The padding is applied after widthIn, so it sits inside the capped width. At 1100dp,
        // 48dp of padding and 48dp of gaps leave 1004dp, shared 1 : 1.4 : 1, which is about 295,
        // 413 and 295dp.
        Row(Modifier.widthIn(max = maxWidth).fillMaxSize().padding(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // The 72dp top padding keeps the first panel below the floating button, which takes up
            // about 60dp (12dp of padding plus a 48dp button). Each side column scrolls on its
            // own.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 72.dp, bottom = 24.dp)) { side() }
            BoxWithConstraints(Modifier.weight(1.4f)) { content() }
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 72.dp, bottom = 24.dp)) { side2() }
        }
        // Declared last, so the back button is drawn above the row. It is aligned to the outer
        // Box, which can place it outside the centered row on windows wider than the cap.
        Box(Modifier.align(Alignment.TopStart).padding(12.dp)) { floating() }
    }
}

@Composable
fun CharityBackButton(onBack: () -> Unit) {
    // The white circle with a shadow keeps the icon visible over any background behind it.
    Surface(shape = CircleShape, color = Color.White, shadowElevation = 2.dp) {
        IconButton(onClick = onBack) { UiIcon(Icons.Outlined.ArrowBack, "Back", tint = CharityInk) }
    }
}

@Composable
fun CharityInfoPanel(title: String, body: String, chips: List<String>) {
    // Width, shape and border are fixed in dp and do not follow the body's scale.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(19.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFDDE7E8))) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            UiText(title, color = CharityInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            UiText(body, color = CharityMuted, fontSize = 12.sp)
            // Each chip is drawn as a StatusPill in teal, one per line in list order; an empty
            // list leaves only the title and body.
            chips.forEach { StatusPill(it, CharityTeal) }
        }
    }
}

@Composable
fun CharityPanelButton(title: String, body: String, actionText: String, containerColor: Color, contentColor: Color, onClick: () -> Unit) {
    // The container color is used at 8% alpha for the background and at full strength for the
    // action text, so one color gives both the tint and the emphasis.
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(19.dp), color = containerColor.copy(alpha = 0.08f)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            UiText(title, color = contentColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            UiText(body, color = CharityMuted, fontSize = 12.sp)
            // The action text only labels the panel; the whole Surface handles the click.
            UiText(actionText, color = containerColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun CharityNotice(text: String) {
    // Shares its fill color with the scaled notice above, but all sizes here are fixed in dp.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(19.dp), color = Color(0xFFEAF7F4)) {
        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.Outlined.Info, contentDescription = null, tint = CharityTeal)
            UiText(text, color = CharityInk, fontSize = 12.sp)
        }
    }
}
