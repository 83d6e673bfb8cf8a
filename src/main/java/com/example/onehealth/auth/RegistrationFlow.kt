/*
 * Walks a new member through three steps driven by one saveable step counter: the name, then the
 * phone with city, region and consent, then a pending-verification page. The draft survives
 * recreation through a list saver, and its city and region start from the saved home location. The
 * back arrow moves one step back and leaves the flow only from the first step. Finishing writes
 * the trimmed details and the normalized phone to the local membership settings, then hands the
 * draft to onFinished.
 */
package com.example.onehealth.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.location.LocationRepository
import com.example.onehealth.profile.MembershipStore
import com.example.onehealth.ui.AppTextField
import com.example.onehealth.auth.ComposableSingletonsRegistrationFlow as Parts

/**
 * Saves the draft as a five-item list in a fixed order, and restore casts by the same positions,
 * so the two lists must change together. Item 3 is the consent Boolean; the others are Strings.
 */
private val DraftSaver = listSaver<RegistrationDraft, Any>(
    save = { listOf(it.name, it.phone, it.city, it.consent, it.region) },
    restore = { RegistrationDraft(it[0] as String, it[1] as String, it[2] as String, it[3] as Boolean, it[4] as String) },
)

/**
 * The create-account path: full name, then mobile number with city, region and consent, then the
 * pending phone check. RegistrationRules.canComplete decides when "Got it" finishes; the details are
 * kept in the member's local profile and onFinished creates the account with them.
 */
@Composable
fun RegistrationFlow(name: String, phone: String, onBack: () -> Unit, onFinished: (RegistrationDraft) -> Unit) {
    val context = LocalContext.current
    val saved = remember { LocationRepository(context).saved() }
    // 0 is the name step, 1 the phone and place step, and any higher value the verification page.
    var step by rememberSaveable { mutableIntStateOf(0) }
    // Seeded once from the caller's name and phone and the saved location; later changes to those
    // parameters do not reset it.
    var draft by rememberSaveable(stateSaver = DraftSaver) { mutableStateOf(RegistrationDraft(name, phone, saved?.city.orEmpty(), false, saved?.region.orEmpty())) }
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { if (step > 0) step-- else onBack() }, content = Parts.previousStepIcon)
            Spacer(Modifier.weight(1f))
            Row(content = Parts.languageSwitcherContent)
        }
        when (step) {
            0 -> {
                // Input is cut to 80 characters as typed. Next needs at least two characters after
                // trimming, so " A " is rejected.
                AppTextField(draft.name, { draft = draft.copy(name = it.take(80)) }, Modifier.fillMaxWidth(), label = Parts.fullNameLabel, leadingIcon = Parts.fullNameLeadingIcon)
                Button(onClick = { step = 1 }, enabled = draft.name.trim().length >= 2) { UiText("Next") }
            }
            1 -> {
                // The phone is capped at 24 characters, and city and region at 100.
                AppTextField(draft.phone, { draft = draft.copy(phone = it.take(24)) }, Modifier.fillMaxWidth(), label = Parts.mobileNumberLabel, placeholder = Parts.mobileNumberPlaceholder, leadingIcon = Parts.mobileNumberLeadingIcon, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                AppTextField(draft.city, { draft = draft.copy(city = it.take(100)) }, Modifier.fillMaxWidth(), label = { UiText("City") })
                AppTextField(draft.region, { draft = draft.copy(region = it.take(100)) }, Modifier.fillMaxWidth(), label = { UiText("Region") })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(draft.consent, { draft = draft.copy(consent = it) })
                    UiText("I agree that OneHealth keeps these details for my care requests.", Modifier.weight(1f))
                }
                // Only the phone gates this step; the final Got it button depends on
                // RegistrationRules.canComplete.
                Button(onClick = { step = 2 }, enabled = RegistrationRules.validPhone(draft.phone)) { UiText("Next") }
            }
            else -> {
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Brand.orange.copy(alpha = 0.10f), content = Parts.phoneVerificationPendingNote)
                // Returns to the phone step with the draft kept.
                OutlinedButton(onClick = { step = 1 }, content = Parts.changePhoneNumberButtonContent)
                Button(
                    onClick = {
                        MembershipStore.local(context).edit()
                            .putString("name", draft.name.trim())
                            .putString("phone", RegistrationRules.normalizePhone(draft.phone))
                            .putString("location", draft.city.trim())
                            .putString("region", draft.region.trim())
                            .apply()
                        onFinished(draft)
                    },
                    enabled = RegistrationRules.canComplete(draft),
                    content = Parts.gotItButtonContent,
                )
            }
        }
    }
}
