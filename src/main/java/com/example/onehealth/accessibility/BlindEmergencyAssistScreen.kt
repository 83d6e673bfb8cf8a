/*
 * Renders an emergency screen for blind users that pairs spoken prompts and optional haptics with
 * large, labelled buttons. The main composable reads the accessibility preferences and the saved
 * emergency contact, creates a text-to-speech speaker for the chosen voice language, and announces
 * the screen once that speaker reports it is ready. Buttons hand off to the caller's
 * emergency-request and offline-SOS callbacks, repeat the last spoken prompt, or raise a
 * confirmation dialog that opens the phone dialer. The top-level values at the end hold reusable
 * composable content for icons, headings and button rows.
 */
package com.example.onehealth.accessibility

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Emergency
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.profile.MembershipStore

@Composable
fun BlindEmergencyAssistScreen(
    onBack: () -> Unit,
    onOpenEmergency: () -> Unit,
    onOfflineEmergency: () -> Unit
) {
    val context = LocalContext.current
    // Created once while this composable stays in the composition, from the application context,
    // so it is not tied to the hosting activity instance.
    val preferences = remember { AccessibilityPreferences(context.applicationContext) }
    // Read on every recomposition. Every later check of voiceLanguage, hapticFeedback and the
    // speaker key uses this snapshot.
    val state = preferences.state()
    val legacyPrefs = remember { context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE) }
    // Read on every recomposition: the profile's emergency contact, else the older "contact" key
    // (as MembershipStore reads it); with neither set, an empty string.
    val emergencyContact = MembershipStore.requester(context).optString("emergency")
        .ifBlank { legacyPrefs.getString("contact", "").orEmpty() }.trim()
    // Setting this true is the only way the dialog at the bottom of the function appears. Every
    // dialog button and a dismiss set it back to false.
    var confirmCall by remember { mutableStateOf(false) }
    // Set only by the speaker's callback. It gates the opening announcement and enables the Repeat
    // button.
    var speakerReady by remember { mutableStateOf(false) }
    // Starts true, so the missing-voice warning stays hidden until the speaker's callback reports
    // that no Myanmar voice is available.
    var myanmarVoiceAvailable by remember { mutableStateOf(true) }
    // Keyed on voiceLanguage, so changing the language builds a new speaker. The callback writes
    // both readiness flags back into Compose state.
    val speaker = remember(state.voiceLanguage) {
        OneHealthSpeaker(context.applicationContext, state.voiceLanguage) { ready, myanmarAvailable ->
            speakerReady = ready
            myanmarVoiceAvailable = myanmarAvailable
        }
    }
    // Keyed on the same speaker instance. The old speaker is shut down when a language change
    // replaces it, or when the screen leaves the composition.
    DisposableEffect(speaker) { onDispose { speaker.shutdown() } }
    // Re-runs only when speakerReady changes and speaks only when it is true. The intro therefore
    // plays on a false-to-true change, not on every recomposition.
    LaunchedEffect(speakerReady) {
        if (speakerReady) {
            // The text is chosen by the "my" language code; any other value falls back to the
            // English sentence.
            speaker.speak(
                if (state.voiceLanguage == "my") {
                    "OneHealth မျက်မမြင် အရေးပေါ်အကူအညီ စာမျက်နှာ ဖြစ်ပါသည်။ အရေးပေါ် Request၊ Offline SOS Network သို့မဟုတ် Emergency Contact ကို ရွေးချယ်နိုင်ပါသည်။"
                } else {
                    "OneHealth blind emergency assistance. Choose emergency request, offline SOS network, or emergency contact."
                },
                true
            )
            // Haptics follow the user's preference here and in every other action on this screen.
            if (state.hapticFeedback) AccessibilityHaptics.attention(context)
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label goes on the button's semantics and the icon gets a null description, so
            // TalkBack reads one label for the control.
            IconButton(onClick = onBack, modifier = Modifier.semantics { contentDescription = "နောက်သို့ ပြန်ရန်" }) {
                UiIcon(Icons.Default.ArrowBack, null)
            }
            Column(Modifier.weight(1f)) {
                UiText("Blind Emergency Assist", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                UiText("မြန်မာ Voice + Haptic + ကြီးမားသော Action များ", color = Brand.muted)
            }
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.70f)
        ) {
            UiText(
                "Safety: အသက်အန္တရာယ်ရှိပြီး OneHealth service မရနိုင်ပါက ဒေသတွင်းအရေးပေါ်ဝန်ဆောင်မှု သို့မဟုတ် အနီးအနားရှိသူကို ချက်ချင်းအကူအညီတောင်းပါ။",
                modifier = Modifier.padding(14.dp),
                fontWeight = FontWeight.Bold
            )
        }
        // This button only speaks, optionally vibrates and calls onOpenEmergency. No request is
        // sent from this screen.
        Button(
            onClick = {
                speaker.speak(
                    "Emergency Request စာမျက်နှာကို ဖွင့်ပါမယ်။ Request မပို့မီ အတည်ပြုချက် ဆက်လုပ်ပါ။", true
                )
                if (state.hapticFeedback) AccessibilityHaptics.attention(context)
                onOpenEmergency()
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 66.dp).semantics {
                contentDescription = "Emergency Request ဖွင့်ရန်။ ပို့မီ အတည်ပြုချက်ရှိပါသည်"
            },
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
        ) { UiText("Emergency Request") }
        OutlinedButton(
            onClick = {
                speaker.speak("Internet မရှိပါက Offline SOS Network ကို ဖွင့်ပါမယ်။", true)
                if (state.hapticFeedback) AccessibilityHaptics.attention(context)
                onOfflineEmergency()
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 62.dp).semantics {
                contentDescription = "Offline SOS Network ဖွင့်ရန်"
            }
        ) { UiText("Offline SOS Network") }
        OutlinedButton(
            onClick = {
                // Only offer to dial when the saved contact looks like a phone number
                val digits = emergencyContact.count { it.isDigit() }
                if (digits >= 3) {
                    speaker.speak("Emergency Contact ကို ဖုန်းခေါ်ရန် အတည်ပြုပါ။", true)
                    confirmCall = true
                } else {
                    speaker.speak("Emergency Contact နံပါတ် မသတ်မှတ်ရသေးပါ။ Profile မှာ အရင်ထည့်ပေးပါ။", true)
                }
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 62.dp).semantics {
                // The label and the visible text depend on whether the contact is blank, not on
                // the digit count used in onClick. A non-blank contact with fewer than three
                // digits still shows the call wording, but a tap only speaks the prompt.
                contentDescription = if (emergencyContact.isBlank()) {
                    "Emergency Contact မသတ်မှတ်ရသေးပါ"
                } else {
                    "Emergency Contact ကို ဖုန်းခေါ်ရန်"
                }
            }
        ) {
            UiIcon(Icons.Outlined.Call, null, Modifier.size(25.dp))
            Spacer(Modifier.width(10.dp))
            UiText(
                if (emergencyContact.isBlank()) "Emergency Contact မသတ်မှတ်ရသေးပါ" else "Emergency Contact ကိုခေါ်ရန်",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2
            )
        }
        // repeatLast returns false when there is nothing to repeat, and the fallback sentence is
        // spoken instead. The button is disabled until the speaker is ready.
        OutlinedButton(
            onClick = {
                if (!speaker.repeatLast(true)) {
                    speaker.speak("ပြန်ဖတ်ရန် နောက်ဆုံးအသံညွှန်ကြားချက် မရှိသေးပါ", true)
                }
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
            enabled = speakerReady
        ) { UiText("Repeat") }
        // Shown only when Myanmar is the chosen voice language and the speaker has reported no
        // Myanmar voice. The buttons keep their semantics labels either way.
        if (!myanmarVoiceAvailable && state.voiceLanguage == "my") {
            UiText(
                "ဒီဖုန်းမှာ Myanmar Text-to-Speech voice မရှိသေးပါ။ Voice မရလည်း TalkBack labels နဲ့ ကြီးမားတဲ့ Action controls ကို ဆက်သုံးနိုင်ပါတယ်။",
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp
            )
        }
        UiText(
            "Safety: အသက်အန္တရာယ်ရှိပြီး OneHealth service မရနိုင်ပါက ဒေသတွင်းအရေးပေါ်ဝန်ဆောင်မှု သို့မဟုတ် အနီးအနားရှိသူကို ချက်ချင်းအကူအညီတောင်းပါ။",
            color = Brand.muted,
            fontSize = 12.sp
        )
    }
    // emergencyContact is read again on each recomposition, so the number dialled is the contact
    // as it stands when Call is pressed.
    if (confirmCall) {
        AlertDialog(
            onDismissRequest = { confirmCall = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmCall = false
                    val clean = emergencyContact.filter { it.isDigit() || it == '+' }
                    if (clean.isNotBlank()) {
                        runCatching {
                            // ACTION_DIAL only opens the dialer with the number filled in, so the
                            // user still places the call. A failure to start it, such as no dialer
                            // app, is announced by voice and haptics.
                            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$clean")))
                        }.onFailure {
                            // The failure message follows the same "my"-or-English choice as the
                            // opening announcement.
                            speaker.speak(
                                if (state.voiceLanguage == "my") {
                                    "ဖုန်း Dialer ကို ဖွင့်၍ မရပါ။ အနီးအနားရှိသူကို ချက်ချင်းအကူအညီတောင်းပါ။"
                                } else {
                                    "The phone dialer could not be opened. Ask someone nearby for help now."
                                },
                                true
                            )
                            if (state.hapticFeedback) AccessibilityHaptics.attention(context)
                        }
                    }
                }) { UiText("Call") }
            },
            dismissButton = { TextButton(onClick = { confirmCall = false }) { UiText("Cancel") } },
            title = { UiText("Emergency Contact သို့ ဖုန်းခေါ်မလား", fontWeight = FontWeight.Bold) },
            text = { UiText("The phone dialer will open with the emergency contact number.") }
        )
    }
}

/**
 * A back icon with its own "Back" description, unlike the header icon above, which relies on its
 * button's semantics.
 */
internal val backIconLambda: @Composable () -> Unit = {
    UiIcon(
        imageVector = Icons.Outlined.ArrowBack,
        contentDescription = "Back"
    )
}

/**
 * A padded column holding a warning-tinted emergency icon, a bold heading and an explanatory text
 * in onErrorContainer colour.
 */
internal val emergencyRequestContent: @Composable () -> Unit = {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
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

        UiText(

            "OneHealth က အလိုအလျောက် Request မပို့ပါ။ မှားယွင်းပို့မှုကို ကာကွယ်ရန် လက်ရှိ Emergency flow ရဲ့ Confirm အဆင့်ကို ဆက်လက်အသုံးပြုပါမယ်။",

            color = MaterialTheme.colorScheme.onErrorContainer

        )
    }
}

/**
 * Declared with RowScope as receiver so it can be passed directly as a Button's content lambda.
 * The icon has no description, so the text carries the meaning.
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

/**
 * The same icon-spacer-text row pattern as the emergency request content, with the WifiOff icon
 * and slightly smaller sizes.
 */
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

/**
 * Row content for a repeat-instruction button, with a Replay icon and a Myanmar label.
 */
internal val voiceInstructionButtonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    UiIcon(
        imageVector = Icons.Outlined.Replay,
        contentDescription = null
    )

    Spacer(Modifier.width(8.dp))

    UiText("နောက်ဆုံး Voice Instruction ပြန်ပြောရန်")
}

/**
 * A plain heading for dialog use, matching the AlertDialog title slot type.
 */
internal val emergencyContactTitle: @Composable () -> Unit = {
    UiText("Emergency Contact")
}

/**
 * Dialog body text about opening the dialer for the emergency contact.
 */
internal val emergencyContactDescription: @Composable () -> Unit = {
    UiText("Emergency Contact ကို ဖုန်း Dialer ဖြင့်ဖွင့်မလား။")
}

/**
 * RowScope content sized for a TextButton confirm action.
 */
internal val confirmTextButtonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    UiText("ဖွင့်မည်")
}

/**
 * RowScope content for the matching TextButton dismiss action.
 */
internal val notNowTextButtonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    UiText("မလုပ်တော့ပါ")
}
