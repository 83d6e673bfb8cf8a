package com.example.onehealth.facilities

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.ui.AppTextScale

private val HospitalTeal = Color(0xFF0A9C84)
private val HospitalInk = Color(0xFF073B4C)
private val HospitalMuted = Color(0xFF71858D)

// Reminder card telling the patient what to bring to an appointment.
@Composable
private fun HospitalNotice(scale: Float, language: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape((18f * scale).dp),
        color = Color(0xFFEAF8F5)
    ) {
        // Top alignment keeps both icons level with the heading when the body wraps onto several
        // lines.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding((13f * scale).dp),
            verticalAlignment = Alignment.Top
        ) {
            // Every size here is multiplied by scale to keep proportions; at scale 1.5 this 37dp
            // circle becomes 55.5dp and its 24dp icon 36dp.
            Box(
                modifier = Modifier
                    .size((37f * scale).dp)
                    .background(HospitalTeal.copy(alpha = 0.10f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The null content description marks the icon as decorative, so screen readers
                // announce only the texts.
                Icon(
                    Icons.Outlined.Info,
                    null,
                    Modifier.size((24f * scale).dp),
                    HospitalTeal
                )
            }

            // weight(1f) gives the text column the width left after both icons, so long text wraps
            // instead of pushing the trailing icon off the card.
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
                // Line height is 1.5 times the size AppTextScale.standard returns for the scaled
                // 9.5sp body, so the spacing between lines grows with scale.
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

            // At 35% alpha this icon reads as a faint accent beside the message.
            Icon(
                Icons.Outlined.Assignment,
                null,
                Modifier.size((34f * scale).dp),
                HospitalTeal.copy(alpha = 0.35f)
            )
        }
    }
}
