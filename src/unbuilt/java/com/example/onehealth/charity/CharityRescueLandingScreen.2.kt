package com.example.onehealth.charity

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
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.Paid
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material.icons.outlined.VolunteerActivism
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Lays out the charity rescue landing content: a scrolling column with the header, the hero,
// four action cards with their feature lists, and the notice.
private val CharityTeal = Color(0xFF079B83)
/**
 * Each accent colour is tied to one action card and passed as that card's accent.
 */
private val CharityRed = Color(0xFFE6365A)
private val CharityBlue = Color(0xFF1595D1)
private val CharityOrange = Color(0xFFE16A08)

/**
 * Declared on BoxWithConstraintsScope because the scale below reads maxWidth, so callers must
 * invoke it inside BoxWithConstraints.
 */
@Composable
fun BoxWithConstraintsScope.CharityRescueLandingBody(
    language: String,
    onBack: () -> Unit,
    navigate: (String) -> Unit
) {
    // Ratio of available width to a 393dp reference width, clamped so text and spacing never
    // shrink or grow too far. For example, 360dp gives about 0.92, 320dp gives 0.81 and is raised
    // to 0.86, and 600dp gives 1.53 and is capped at 1.22.
    val scale = (maxWidth / 393.dp).coerceIn(0.86f, 1.22f)
    // The whole page scrolls as one column, so the header and hero scroll away with the cards.
    // rememberScrollState keeps the position across recompositions.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .testTag("charity-rescue-landing")
    ) {
        // The header and hero sit outside the padded inner column, so they span the full width.
        // Only the cards and notice get the 14dp side inset.
        CharityLandingHeader(scale, language, onBack)
        CharityHero(scale, language)
        // Every dimension here is multiplied by scale so the card stack keeps the same proportions
        // on narrow and wide screens.
        Column(
            modifier = Modifier.padding(
                horizontal = 14.dp * scale,
                vertical = 9.dp * scale
            ),
            verticalArrangement = Arrangement.spacedBy(9.dp * scale)
        ) {
            // Each card takes English and Myanmar text side by side, plus the current language.
            // Its click hands navigate to a helper rather than passing a route string here.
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
            // This card passes two features where the others pass four.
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
            CharityNotice(scale, language)
            // Bottom space adds up as the 9dp spacedBy gap, this 7dp spacer and the 9dp vertical
            // padding. That is 25dp at scale 1.
            Spacer(Modifier.height(7.dp * scale))
        }
    }
}
