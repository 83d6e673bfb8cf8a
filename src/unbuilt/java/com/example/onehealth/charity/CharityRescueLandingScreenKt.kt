package com.example.onehealth.charity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AssignmentTurnedIn
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.ui.AppTextScale

private val CharityInk = Color(0xFF073B4C)

private val CharityMuted = Color(0xFF70858D)

private val CharityTeal = Color(0xFF079B83)

/**
 * Every size is multiplied by scale, so at scale 1 the info circle is 36dp and its icon 27dp.
 */
@Composable
private fun charityNoticeContent(scale: Float, language: String) {
    Box {
        // Drawn first in the Box, so this large icon sits behind the row as a watermark; a null
        // contentDescription keeps screen readers from announcing it.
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

            // The 45*scale end padding keeps the text off the right edge, where the background
            // icon sits behind the row.
            Column(
                modifier = Modifier.weight(1f).padding(end = (45f * scale).dp),
                verticalArrangement = Arrangement.spacedBy((4f * scale).dp)
            ) {
                // charityText picks between the two given strings by language.
                Text(
                    text = charityText(language, "Important Notice", "အရေးကြီးအသိပေးချက်"),
                    color = CharityInk,
                    fontSize = AppTextScale.standard((15.5f * scale).sp),
                    fontWeight = FontWeight.Bold
                )

                // Line height is 1.5 times the scaled font size, e.g. 14.7sp for 9.8sp at scale 1,
                // so the wrapped text stays readable.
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
