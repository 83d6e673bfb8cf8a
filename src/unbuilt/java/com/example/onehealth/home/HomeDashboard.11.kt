package com.example.onehealth.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.ui.AppTextScale

// Regional banner caption: a greeting line built from the user's name when a
// greeting is shown, otherwise an optional title and description.
@Composable
fun RegionalBannerCaption(
    name: String,
    showGreeting: Boolean,
    title: String,
    description: String
) {
    if (showGreeting) {
                // Split the name at 8 chars per line (max 2 lines, the second
                // shortened with an ellipsis) and follow it with a wave emoji.
                val displayName = name.trim().ifBlank { "there" }
                // The second line keeps at most 8 characters: a tail over 8 becomes its first 7
                // plus "…". For example, a 17-character name gives "ABCDEFGH" on the first line
                // and "IJKLMNO…" on the second, so at most 16 characters of the name are shown. A
                // blank name becomes "there", which fits on one line.
                val nameLines = if (displayName.length > 8) {
                    listOf(
                        displayName.take(8),
                        displayName.drop(8).let { tail ->
                            if (tail.length > 8) "${tail.take(7)}…" else tail
                        }
                    ).joinToString("\n")
                } else displayName
                // The size tiers use the full trimmed length, not the shown text. A 20-character
                // name gets 13.sp even though only 16 characters of it appear.
                val nameFontSize = when {
                    displayName.length <= 10 -> 14.sp
                    displayName.length <= 18 -> 13.5.sp
                    displayName.length <= 28 -> 13.sp
                    else -> 12.5.sp
                }
                // Left-aligned with a small gutter, limited to 30% of the banner width.
                Column(
                    modifier = Modifier
                        .fillMaxWidth(0.30f)
                        .padding(start = 8.dp, top = 3.dp, end = 2.dp),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    UiText(
                        "Hello,",
                        color = Brand.ink,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1
                    )
                    // The wave is appended after the joined lines, so it always sits on the last
                    // line. If it does not fit the width, maxLines = 2 with Ellipsis clips it. The
                    // line height is 1.22 times the scaled size; for an unscaled 14.sp that gives
                    // about 17.1.sp.
                    Text(
                        text = "$nameLines 👋",
                        color = Brand.ink,
                        fontSize = AppTextScale.standard(nameFontSize),
                        fontWeight = FontWeight.Bold,
                        // Explicit line height, without platform font padding.
                        lineHeight = AppTextScale.standard(nameFontSize) * 1.22f,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = LocalTextStyle.current.copy(
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, top = 1.dp, end = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(5.39.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Blank parts emit no child, so spacedBy adds no gap for them. With both
                    // blank, the column is empty.
                    if (title.isNotBlank()) {
                        UiText(
                            title,
                            modifier = Modifier.testTag("regional-banner-title"),
                            color = Brand.ink,
                            fontSize = 17.71.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2
                        )
                    }
                    if (description.isNotBlank()) {
                        UiText(
                            description,
                            modifier = Modifier.testTag("regional-banner-description"),
                            color = Brand.ink,
                            fontSize = 12.sp,
                            maxLines = 3
                        )
                    }
                }
            }
}
