/*
 * Renders a swipeable set of member cards for a profile, then page dots and a profile-completion
 * bar. MemberCards drives a horizontal pager whose page count depends on donorActive: three pages
 * with the donor card, two without. It reports the visible page back through selected. Each page
 * picks its title and accent by the same index, and CardField lays out every label and value pair
 * on a card.
 */
package com.example.onehealth.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.R
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.ui.OneHealthTheme
import com.example.onehealth.ui.formatDate

@Composable
fun MemberCards(identity: MemberIdentity, donorActive: Boolean, completion: Int, initialCard: Int = 0, selected: (Int) -> Unit) {
    // The pageCount lambda gives pages 0 and 1 when donorActive is false, so the donor card at
    // index 2 is only reachable when donorActive is true.
    val pager = rememberPagerState(initialPage = initialCard, pageCount = { if (donorActive) 3 else 2 })
    // The effect is keyed on currentPage, so it restarts on every page change and calls selected
    // with the new index. It also runs once on first composition, reporting the starting page.
    LaunchedEffect(pager.currentPage) { selected(pager.currentPage) }
    // titles and accents are both indexed by page number and must keep the same order: general
    // card, requester card, donor card.
    val titles = listOf("OneHealth Member Card", "Blood Requester Member Card", "Blood Donor Member Card")
    val accents = listOf(Brand.teal, Brand.red, Brand.orange)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HorizontalPager(state = pager, modifier = Modifier.testTag("member-cards"), pageSpacing = 12.dp) { index ->
            val accent = accents[index]
            Surface(shape = RoundedCornerShape(22.dp), shadowElevation = 3.dp) {
                // Every card shares the same dark starting colour, and the gradient ends in the
                // page's own accent, so only that accent tells the cards apart visually.
                Column(Modifier.fillMaxWidth().background(Brush.linearGradient(listOf(Color(0xFF103D4A), accent))).padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(painterResource(R.drawable.onehealth_logo), "OneHealth", modifier = Modifier.width(132.dp).height(48.dp).clip(RoundedCornerShape(10.dp)).background(Color.White).padding(6.dp), contentScale = ContentScale.Fit)
                        Spacer(Modifier.weight(1f)); UiText("MEMBER", color = Color.White.copy(alpha = .8f), fontSize = 10.sp)
                    }
                    UiText(titles[index], color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        ProfileAvatar(identity.name, Modifier.size(52.dp))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                            // A blank name shows the placeholder instead. translate is true only
                            // in that case, so a real name is passed with translate set to false.
                            UiText(identity.name.ifBlank { "Your name" }, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, translate = identity.name.isBlank())
                            Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                                CardField("Date of birth", formatDate(identity.dob))
                                CardField("Blood type", identity.blood.ifBlank { "—" })
                            }
                        }
                    }
                    // Empty identifiers fall back to status text rather than an empty field, so
                    // the card layout keeps the same height.
                    CardField("User ID", identity.id.ifBlank { "Account connection pending" })
                    CardField("Registration number", identity.registration.ifBlank { "Issued after account registration" }, large = true)
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            // The dot count repeats the pager's page rule, so both must change together. For
            // example, with donorActive true and page 1 showing, the middle dot is 8dp in
            // Brand.red and the other two are 6dp in faded muted.
            repeat(if (donorActive) 3 else 2) { index -> Box(Modifier.padding(4.dp).size(if (index == pager.currentPage) 8.dp else 6.dp).background(if (index == pager.currentPage) accents[index] else Brand.muted.copy(alpha = .25f), CircleShape)) }
        }
        // completion is treated as a percentage and divided by 100 for the indicator, so 90
        // becomes 0.9. No clamping happens here.
        LinearProgressIndicator({ completion / 100f }, Modifier.fillMaxWidth(), color = Color(0xFF92EDC9), trackColor = Color(0xFFDCECE7))
        UiText("Profile $completion% complete", color = Brand.muted, fontSize = 12.sp)
    }
}

@Composable
private fun CardField(label: String, value: String, large: Boolean = false) {
    Column(verticalArrangement = Arrangement.Top) {
        UiText(label, color = Color(0xFFC7E5E0), fontSize = 9.sp)
        // large takes precedence and gives 17sp. Otherwise a label exactly equal to "User ID" gets
        // 10sp and every other label 12sp, so changing that label text also changes its size.
        UiText(value, color = Color.White, fontSize = (if (large) 17 else if (label == "User ID") 10 else 12).sp, fontWeight = if (large) FontWeight.SemiBold else FontWeight.Normal)
    }
}

/**
 * The preview passes donorActive true and completion 90, so all three cards and a 90% bar are
 * shown.
 */
@Preview(showBackground = true)
@Composable
fun MemberCardsPreview() { OneHealthTheme { MemberCards(MemberIdentity("stu_001", "Sample Member", "1998-04-02", "Male", "AB-", "BLR-AB-20260708-42A7", "00000000000", "member@school.example", "Student ID", true, "Sample School", "Chattogram"), true, 90) {} } }
