/*
 * Builds an editable contact card from two JSON objects held in preferences: one of field values
 * and one of show flags, both keyed by the keys in smartFields. Each composition parses both
 * strings into SmartContactData and SmartVisibility by position, falling back to profile values or
 * to the visibility defaults. It then flattens them back into parallel lists, so the preview and
 * the editor rows can walk smartFields by index. Every edit or switch rewrites the whole JSON
 * string in state and in preferences, and the next composition rereads it.
 */
package com.example.onehealth.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.ui.Entry
import org.json.JSONObject

/** The contact fields by key and label, in the order of SmartContactData's and SmartVisibility's properties. */
private val smartFields = listOf(
    "name" to "Name", "phone" to "Phone", "email" to "Email", "organization" to "Organization", "position" to "Position",
    "address" to "Address", "website" to "Website", "viber" to "Viber", "telegram" to "Telegram", "facebook" to "Facebook",
    "youtube" to "YouTube", "twitter" to "Twitter", "instagram" to "Instagram", "bloodGroup" to "Blood group",
    "emergencyContact" to "Emergency contact", "allergies" to "Allergies",
)

/**
 * Lists the values by position. Index i must be the field whose key is smartFields[i], because the
 * preview and the editor both read values[index] beside that key's label.
 */
private fun SmartContactData.values() = listOf(
    name, phone, email, organization, position, address, website, viber, telegram, facebook, youtube, twitter,
    instagram, bloodGroup, emergencyContact, allergies,
)

/**
 * Same order as values(), so flags[i] is the show switch for smartFields[i].
 */
private fun SmartVisibility.flags() = listOf(
    name, phone, email, organization, position, address, website, viber, telegram, facebook, youtube, twitter,
    instagram, bloodGroup, emergencyContact, allergies,
)

/**
 * Needs 16 entries, each taken by its position in smartFields. Adding a field means changing
 * smartFields, values(), flags(), contactOf and visibilityOf together.
 */
private fun contactOf(v: List<String>) =
    SmartContactData(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13], v[14], v[15])

private fun visibilityOf(f: List<Boolean>) =
    SmartVisibility(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10], f[11], f[12], f[13], f[14], f[15])

/**
 * The Smart Contact Card: the member's contact details, each with a switch for whether the card
 * shows it, and the card as others see it. Kept on the device (onehealth_local smart_contact and
 * smart_visibility); name, phone and blood group start from the profile.
 */
@Composable
fun SmartContactCardScreen() {
    val context = LocalContext.current
    val prefs = remember { MembershipStore.local(context) }
    // Keeps the JSON text across recreation. Preferences are read only when no saved value exists,
    // and a missing key starts as an empty object.
    var stored by rememberSaveable { mutableStateOf(prefs.getString("smart_contact", "{}") ?: "{}") }
    var shown by rememberSaveable { mutableStateOf(prefs.getString("smart_visibility", "{}") ?: "{}") }
    // Only these three keys have a profile fallback; every other field falls back to an empty
    // string.
    val profile = mapOf(
        "name" to prefs.getString("name", "").orEmpty(),
        "phone" to prefs.getString("phone", "").orEmpty(),
        "bloodGroup" to prefs.getString("blood_group", "").orEmpty(),
    )
    // A key present in the stored JSON wins even when its value is empty. So once the member
    // clears Name, the field stays blank rather than returning to the profile name.
    val contact = contactOf(smartFields.map { (key, _) -> JSONObject(stored).optString(key, profile[key].orEmpty()) })
    val defaults = SmartVisibility().flags()
    // A field never switched takes the default at the same position in a default SmartVisibility.
    val visibility = visibilityOf(smartFields.mapIndexed { index, (key, _) -> JSONObject(shown).optBoolean(key, defaults[index]) })
    val values = contact.values()
    val flags = visibility.flags()

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        UiText("Smart Contact Card", color = Brand.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Box(
            Modifier.fillMaxWidth().background(Brand.teal, RoundedCornerShape(20.dp)).padding(18.dp).testTag("smart-contact-card"),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The name is the card's heading rather than a row. When it is hidden or blank,
                // the heading reads OneHealth member.
                UiText(contact.name.takeIf { visibility.name }.orEmpty().ifBlank { "OneHealth member" }, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, translate = false)
                // Index 0 is the name already shown as the heading, so rows start at 1. A row
                // appears only when it is switched on and non-blank, so an email that is shown but
                // empty gets no row.
                smartFields.forEachIndexed { index, (_, label) ->
                    if (index > 0 && flags[index] && values[index].isNotBlank()) {
                        Row {
                            UiText(label, Modifier.padding(end = 8.dp), color = Color.White.copy(alpha = .75f), fontSize = 12.sp)
                            UiText(values[index], color = Color.White, fontSize = 12.sp, translate = false)
                        }
                    }
                }
            }
        }
        UiText("Choose what the card shows.", color = Brand.muted, fontSize = 12.sp)
        smartFields.forEachIndexed { index, (key, label) ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(Modifier.weight(1f)) {
                    // Each change puts only this key into the stored JSON, keeping the other keys,
                    // and saves it at once. The state change recomposes the preview with the new
                    // value.
                    Entry(label, values[index], { value ->
                        stored = JSONObject(stored).put(key, value).toString()
                        prefs.edit().putString("smart_contact", stored).apply()
                    })
                }
                // Follows the same pattern for the flag. Test tags read show-<key>, for example
                // show-bloodGroup.
                Switch(flags[index], { show ->
                    shown = JSONObject(shown).put(key, show).toString()
                    prefs.edit().putString("smart_visibility", shown).apply()
                }, Modifier.testTag("show-$key"))
            }
        }
    }
}
