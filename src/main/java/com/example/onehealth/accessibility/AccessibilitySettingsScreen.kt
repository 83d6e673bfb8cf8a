/*
 * Renders a scrollable accessibility settings page that loads the stored flags from
 * AccessibilityPreferences into one Compose state snapshot. Every control writes its change
 * straight back to the preferences and then re-reads that snapshot. A OneHealthSpeaker, rebuilt
 * whenever the selected voice language changes, reports through a callback whether it is ready and
 * whether a Myanmar voice is available. Those two flags decide which Myanmar hint is shown and
 * whether the voice test button is enabled. The navigation buttons only call the lambdas passed in
 * by the caller, and AccessibilityToggle draws each icon, text and switch row.
 */
package com.example.onehealth.accessibility

import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AccessibilityNew
import androidx.compose.material.icons.outlined.Contrast
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.TextIncrease
import androidx.compose.material.icons.outlined.Vibration
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

@Composable
fun AccessibilitySettingsScreen(
    onBack: () -> Unit,
    onOfflineGuidance: () -> Unit,
    onYbsAssistant: () -> Unit,
    onBlindEmergency: () -> Unit
) {
    val context = LocalContext.current
    // Remembered so the preferences object is built only once while this screen stays in
    // composition, and it is given the application context rather than the screen's context.
    val prefs = remember { AccessibilityPreferences(context.applicationContext) }
    // Holds a copy of the stored settings and does not watch the preferences, so every write must
    // be followed by refresh() or the switches keep showing old values.
    val state = remember { mutableStateOf(prefs.state()) }
    // Starts false so the voice test button stays disabled until the speaker's callback reports
    // that it is ready.
    val speakerReady = remember { mutableStateOf(false) }
    // Starts true so that the error text and install prompt do not appear before the speaker has
    // reported whether a Myanmar voice exists.
    val myanmarVoiceAvailable = remember { mutableStateOf(true) }
    val voiceLanguage = state.value.voiceLanguage
    // A new speaker is built whenever the voice language changes.
    val speaker = remember(voiceLanguage) {
        // Both flags are reset before the new speaker is built so the old speaker's readiness does
        // not carry over. For example, after switching from "en" to "my", the test button greys
        // out until the new speaker calls back.
        speakerReady.value = false
        myanmarVoiceAvailable.value = true
        // The callback writes both state holders, which recomposes the hint area and the test
        // button.
        OneHealthSpeaker(context.applicationContext, voiceLanguage) { ready, available ->
            speakerReady.value = ready
            myanmarVoiceAvailable.value = available
        }
    }
    // Keyed on the speaker instance, so a change of language disposes this effect and shuts down
    // the previous speaker. Leaving the screen shuts down the current one.
    DisposableEffect(speaker) { onDispose { speaker.shutdown() } }

    // Re-reads the whole snapshot from storage after a write.
    fun refresh() { state.value = prefs.state() }
    // Writes the flag first, then refreshes, then reads the stored haptic flag, which defaults to
    // true when it is unset. Turning "haptic_feedback" off therefore gives no vibration, while
    // turning it on vibrates at once.
    fun toggle(key: String, value: Boolean) {
        prefs.setBoolean(key, value)
        refresh()
        if (prefs.isEnabled("haptic_feedback", true)) AccessibilityHaptics.success(context)
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon passes a null description, so TalkBack reads only the description set on
            // the button.
            IconButton(
                onClick = onBack,
                modifier = Modifier.semantics { contentDescription = "နောက်သို့ ပြန်ရန်" }
            ) { UiIcon(Icons.AutoMirrored.Outlined.ArrowBack, null) }
            Column(Modifier.weight(1f)) {
                UiText("Accessibility", fontSize = 23.sp, fontWeight = FontWeight.Bold)
                UiText("မျက်မမြင်နှင့် အမြင်အားနည်းသူများအတွက်", color = Brand.muted)
            }
        }
        // A static information card with tinted teal background; it has no state.
        Surface(shape = RoundedCornerShape(18.dp), color = Brand.teal.copy(alpha = 0.08f), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Mobile မှာ Standalone Blind App မထည့်ပါ။ OneHealth ထဲမှာပဲ Accessibility Mode ကို ဖွင့်လှစ်နိုင်ပါတယ်။", fontSize = 14.sp)
                Text("TalkBack/accessibility အချက်များကို Kotlin semantics နှင့် SDK support အလိုက် အသုံးချထားပါတယ်။ Stored data မပျောက်ပါ။ Voice list လိုအပ်ရင် OneHealth Settings > Accessibility ကနေ ပြန်ဆောက်နိုင်ပါတယ်။", fontSize = 13.sp, color = Brand.muted)
            }
        }

        // Each row pairs a key string for toggle() with the snapshot field that drives its switch.
        // The key written and the field read must stay matched, or the switch will not move after
        // a tap.
        AccessibilityToggle("Accessibility Mode", "TalkBack နှင့် voice-first အသုံးပြုမှုကို ဖွင့်ရန်", Icons.Outlined.AccessibilityNew, state.value.enabled) { toggle("enabled", it) }
        AccessibilityToggle("Voice Navigation", "လုပ်ဆောင်ချက်နှင့် လမ်းညွှန် status ကို အသံဖြင့်ပြောရန်", Icons.Outlined.RecordVoiceOver, state.value.voiceGuidance) { toggle("voice_guidance", it) }
        AccessibilityToggle("Read Aloud", "စာမျက်နှာအရေးကြီးအချက်များကို ဖတ်ပေးရန်", Icons.Outlined.VolumeUp, state.value.readAloud) { toggle("read_aloud", it) }
        AccessibilityToggle("Speak Notifications", "Emergency, Blood, Appointment notification များကို အသံပြောရန်", Icons.Outlined.NotificationsActive, state.value.speakNotifications) { toggle("speak_notifications", it) }
        AccessibilityToggle("Haptic Feedback", "အတည်ပြု၊ သတိပေး၊ လမ်းညွှန်တို့အတွက် vibration pattern", Icons.Outlined.Vibration, state.value.hapticFeedback) { toggle("haptic_feedback", it) }
        AccessibilityToggle("Large Text (Low Vision)", "အမြင်အားနည်းသူများအတွက် စာလုံးနှင့် control များပိုကြီးရန်", Icons.Outlined.TextIncrease, state.value.lowVision) { toggle("low_vision", it) }
        AccessibilityToggle("High Contrast", "စာနှင့် button ခွဲခြားမြင်ရလွယ်စေရန်", Icons.Outlined.Contrast, state.value.highContrast) { toggle("high_contrast", it) }
        AccessibilityToggle("Offline Voice Direction", "Internet မရှိလည်း GPS + သိမ်းထားသော လမ်း data ဖြင့် လမ်းညွှန်ရန်", Icons.Outlined.Map, state.value.offlineGuidance) { toggle("offline_guidance", it) }

        // The voice language card: a language picker, Myanmar voice status and a speech test.
        Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                UiText("အသံဘာသာစကား", fontWeight = FontWeight.Bold)
                // Tapping a row stores the code and refreshes the snapshot. That changes
                // voiceLanguage, so remember(voiceLanguage) builds a new speaker and the effect
                // above shuts down the old one.
                listOf("my" to "မြန်မာ", "en" to "English").forEach { (code, label) ->
                    Row(Modifier.fillMaxWidth().clickable { prefs.setVoiceLanguage(code); refresh() }.semantics { role = Role.RadioButton; contentDescription = "$label accessibility voice" }.padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                        // onClick is null because the whole row handles the click and declares the
                        // radio role, which leaves one touch target for TalkBack.
                        RadioButton(selected = state.value.voiceLanguage == code, onClick = null)
                        Spacer(Modifier.width(10.dp))
                        UiText(label, fontWeight = if (state.value.voiceLanguage == code) FontWeight.Bold else FontWeight.Normal)
                    }
                }
                // Myanmar voice status is shown only when "my" is selected; English shows no hint.
                if (state.value.voiceLanguage == "my") {
                    // Three cases. If a voice is available, the ready text depends on whether the
                    // offline engine is installed. If no voice is available but the engine is
                    // installed, a retry hint appears. If neither, error text and an install
                    // button appear.
                    if (myanmarVoiceAvailable.value) {
                        UiText(
                            if (OfflineMyanmarVoiceSupport.isInstalled(context)) "Myanmar Voice READY · System voice မရရင် OneHealth က Offline eSpeak fallback ကို အလိုအလျောက်သုံးပါမယ်။" else "Myanmar Voice READY · System TTS ကို အသုံးပြုနေပါသည်။",
                            fontSize = 12.sp,
                            color = Brand.teal
                        )
                    } else if (OfflineMyanmarVoiceSupport.isInstalled(context)) {
                        UiText(
                            "Offline Myanmar Voice engine တွေ့ပါသည်။ အသံ စမ်းသပ်ရန်ကို ထပ်နှိပ်ပါ။ မရသေးပါက Accessibility စာမျက်နှာကို ပြန်ဖွင့်ပါ။",
                            fontSize = 12.sp,
                            color = Brand.muted
                        )
                    } else {
                        UiText(
                            "ဒီဖုန်းရဲ့ Text-to-Speech engine မှာ Myanmar voice မရှိသေးပါ။ OneHealth Offline Myanmar Voice ကို တစ်ကြိမ် setup လုပ်ပြီးရင် Internet မရှိလည်း မြန်မာလိုပြောနိုင်ပါမယ်။",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.error
                        )
                        // Shown only in the case where the speaker reported no Myanmar voice and
                        // the offline engine is not installed.
                        OutlinedButton(
                            onClick = { OfflineMyanmarVoiceSupport.openInstallPage(context) },
                            modifier = Modifier.fillMaxWidth()
                        ) { UiText("Offline Myanmar Voice Install လုပ်မည်", fontWeight = FontWeight.Bold) }
                    }
                }
                // The test phrase follows the selected language, so it is spoken by the speaker
                // built for that language.
                val message = if (state.value.voiceLanguage == "my") "OneHealth အသံလမ်းညွှန် စမ်းသပ်မှု အောင်မြင်ပါသည်။" else "OneHealth voice guidance test is working."
                // Enabled only while speakerReady is true, so no test can run before the current
                // speaker has reported that it is ready.
                OutlinedButton(onClick = { speaker.speak(message, true) }, modifier = Modifier.fillMaxWidth(), enabled = speakerReady.value) { UiText("အသံ စမ်းသပ်မည်", fontWeight = FontWeight.Bold) }
            }
        }

        // Each navigation button sets its own content description and a minimum height of 54 dp,
        // which gives a large touch target.
        Button(onClick = onOfflineGuidance, modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp).semantics { contentDescription = "Offline Direction Map ဖွင့်ရန်" }) { UiText("Offline Direction Map", fontWeight = FontWeight.Bold) }
        OutlinedButton(onClick = onYbsAssistant, modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp).semantics { contentDescription = "YBS Travel Assistant ဖွင့်ရန်" }) { UiText("YBS Travel Assistant", fontWeight = FontWeight.Bold) }
        // The emergency entry is taller, with a minimum of 58 dp, and uses the theme's error
        // colour so it stands apart from the other buttons.
        Button(onClick = onBlindEmergency, modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp).semantics { contentDescription = "မျက်မမြင် အရေးပေါ်အကူအညီ ဖွင့်ရန်" }, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { UiText("မျက်မမြင် Emergency Flow", fontWeight = FontWeight.Bold) }

        // A static closing note card on a translucent surface variant background.
        Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                UiText("Accessibility ထပ်မံရမည့် နောက်ဆုံးအချက်", fontWeight = FontWeight.Bold)
                UiText("Offline Map ထဲမှာလည်း Accessibility Mode ရှိပြီးဖြစ်ပါတယ်။ ပို data လိုအပ်ရင် Settings > Accessibility > Update / fix transit data ကို အသုံးပြုပါ။", fontSize = 13.sp)
                UiText("OneHealth Offline Myanmar Voice ကို install/setup လုပ်ထားရင် app အထဲ Myanmar voice စမ်းသပ်နိုင်ပါပြီ။", fontSize = 13.sp)
                UiText("Final release မထုတ်ခင် တကယ်သုံးစစ်ရမယ့် item များသည် TalkBack စက်ပေါ် touch interaction ပါ။ မျက်မမြင်စစ်ချက်ကို user test နဲ့ လုပ်ရပါမည်။", fontSize = 13.sp)
            }
        }
    }
}

/**
 * Draws one settings row that TalkBack reads as "title. subtitle". The icon has no description,
 * and the switch sends its new value to onChecked. The switch position comes only from checked, so
 * it changes only after the caller stores the value and refreshes its snapshot.
 */
@Composable
private fun AccessibilityToggle(title: String, subtitle: String, icon: ImageVector, checked: Boolean, onChecked: (Boolean) -> Unit) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = "$title. $subtitle" }
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            UiIcon(icon, null, tint = Brand.teal, modifier = Modifier.size(26.dp))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                UiText(title, fontWeight = FontWeight.Bold)
                UiText(subtitle, fontSize = 12.sp, color = Brand.muted, maxLines = 3)
            }
            Switch(checked = checked, onCheckedChange = onChecked)
        }
    }
}
