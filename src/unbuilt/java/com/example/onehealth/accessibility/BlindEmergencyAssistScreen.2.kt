package com.example.onehealth.accessibility

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Emergency
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

/**
 * This is the only icon with a contentDescription, so a screen reader can announce it where no
 * text sits next to it.
 */
internal val backIconLambda: @Composable () -> Unit = {
    UiIcon(
        imageVector = Icons.Outlined.ArrowBack,
        contentDescription = "Back"
    )
}

internal val emergencyRequestContent: @Composable () -> Unit = {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // The icons here pass a null contentDescription, so screen readers skip them and read only
        // the text beside them. Do not duplicate the label in the icon.
        UiIcon(
            imageVector = Icons.Outlined.Emergency,
            contentDescription = null,
            modifier = Modifier.size(38.dp),
            tint = MaterialTheme.colorScheme.error
        )

        UiText(

            "အရေးပေါ်အခြေအနေ",

            fontSize = 20.sp,

            fontWeight = FontWeight.Bold

        )

        // Material 3 defines onErrorContainer for content drawn over errorContainer, so this text
        // keeps its contrast only on such a background.
        UiText(

            "OneHealth က အလိုအလျောက် Request မပို့ပါ။ မှားယွင်းပို့မှုကို ကာကွယ်ရန် လက်ရှိ Emergency flow ရဲ့ Confirm အဆင့်ကို ဆက်လက်အသုံးပြုပါမယ်။",

            color = MaterialTheme.colorScheme.onErrorContainer

        )
    }
}

/**
 * The RowScope receiver means this lambda can only be passed to a slot that lays out in a Row. The
 * Spacer's width separates the icon from the label horizontally.
 */
internal val emergencyRequestButtonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    UiIcon(
        imageVector = Icons.Outlined.Emergency,
        contentDescription = null,
        modifier = Modifier.size(28.dp)
    )

    Spacer(Modifier.width(10.dp))

    UiText(

        "Emergency Request ဖွင့်ရန်",

        fontSize = 16.sp,

        fontWeight = FontWeight.Bold

    )
}

internal val offlineSosButtonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    UiIcon(
        imageVector = Icons.Outlined.WifiOff,
        contentDescription = null,
        modifier = Modifier.size(25.dp)
    )

    Spacer(Modifier.width(10.dp))

    UiText(

        "Offline SOS Network",

        fontSize = 15.sp,

        fontWeight = FontWeight.Bold

    )
}

internal val voiceInstructionButtonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    UiIcon(
        imageVector = Icons.Outlined.Replay,
        contentDescription = null
    )

    Spacer(Modifier.width(8.dp))

    UiText("နောက်ဆုံး Voice Instruction ပြန်ပြောရန်")
}

/**
 * Unlike the button contents, this lambda has no receiver scope, so it fits plain composable
 * slots.
 */
internal val emergencyContactTitle: @Composable () -> Unit = {
    UiText("Emergency Contact")
}

internal val emergencyContactDescription: @Composable () -> Unit = {
    UiText("Emergency Contact ကို ဖုန်း Dialer ဖြင့်ဖွင့်မလား။")
}

internal val confirmTextButtonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    UiText("ဖွင့်မည်")
}

internal val notNowTextButtonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    UiText("မလုပ်တော့ပါ")
}
