/*
 * Renders a blood-donor interest form whose field values live in saveable Compose state and are
 * checked only when the save button is pressed. Validation errors stay hidden until the first save
 * attempt. A passing submission first writes donor details into local membership preferences and
 * then hands a separate, normalized JSON record to the caller's save callback.
 */
package com.example.onehealth.blood

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import com.example.onehealth.Brand
import com.example.onehealth.auth.RegistrationRules
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.facilities.CareDirectory
import com.example.onehealth.profile.MembershipStore
import com.example.onehealth.ui.CareButton
import com.example.onehealth.ui.DateSelection
import com.example.onehealth.ui.Entry
import com.example.onehealth.ui.SectionCard
import com.example.onehealth.ui.Selection
import com.example.onehealth.ui.StatusPill
import com.example.onehealth.ui.formatDate
import org.json.JSONObject

@Composable
fun DonorRegistrationScreen(
    defaultName: String,
    defaultPhone: String,
    save: (JSONObject) -> Unit,
) {
    val context = LocalContext.current
    // Kept with remember so the directory is built once per composition rather than on every
    // recomposition.
    val directory = remember { CareDirectory(context) }
    // The defaults seed the field only when it is first created, so later changes to defaultName
    // or defaultPhone do not overwrite what the user typed.
    var name by rememberSaveable { mutableStateOf(defaultName) }
    var phone by rememberSaveable { mutableStateOf(defaultPhone) }
    var age by rememberSaveable { mutableStateOf("") }; var gender by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }; var group by rememberSaveable { mutableStateOf("") }
    var region by rememberSaveable { mutableStateOf("") }; var town by rememberSaveable { mutableStateOf("") }
    // 0L means no date was picked; the raw value goes into donor_profile, and the formatted value
    // goes into the save payload.
    var lastDonation by rememberSaveable { mutableLongStateOf(0L) }
    var availability by rememberSaveable { mutableStateOf("Available to contact") }
    var notes by rememberSaveable { mutableStateOf("") }
    var consent by rememberSaveable { mutableStateOf(false) }
    // Stays true after the first press, so every field error below is shown from then on.
    var attempted by rememberSaveable { mutableStateOf(false) }
    // A blank or non-numeric age gives null from toIntOrNull, which is not equal to true, so ""
    // fails; "17" fails and "18" passes.
    val ageOK = age.toIntOrNull()?.let { it in 18..120 } == true

    StatusPill("DONOR INFORMATION", Brand.orange)
    SectionCard("Donor details", "Register your interest in helping others", color = Brand.orange) {
        Entry("Full name", name, { name = it }, if (attempted && name.trim().length < 2) "Enter at least 2 characters." else null)
        Entry("Mobile number", phone, { phone = it }, if (attempted && !RegistrationRules.validPhone(phone)) "Enter a valid Myanmar mobile number." else null, KeyboardType.Phone)
        Entry("Email (optional)", email, { email = it }, keyboardType = KeyboardType.Email)
        // The text passes through normalizePhone and is then reduced to at most three digits, so
        // the field can never hold more than "999".
        Entry("Age *", age, { age = RegistrationRules.normalizePhone(it).filter(Char::isDigit).take(3) }, if (attempted && !ageOK) "This donor-interest form is for adults aged 18 or older" else null, KeyboardType.Number)
        Selection("Gender *", gender, CareDirectory.genders, { gender = it })
        Selection("Blood group *", group, CareDirectory.bloodGroups, { group = it })
    }
    SectionCard("Location & availability", color = Brand.orange) {
        // Picking a region clears the township so a town from the previous region cannot stay
        // selected; validTown checks the pair again on save.
        Selection("State / Region *", region, directory.regions, { region = it; town = "" })
        // Disabled until a region is chosen, since the town list depends on it.
        Selection("Township *", town, directory.towns(region), { town = it }, enabled = region.isNotBlank())
        DateSelection("Last donation (optional)", lastDonation, false, onDateSelected = { lastDonation = it })
        Selection("Availability", availability, listOf("Available to contact", "Not currently available"), { availability = it })
        Entry("Notes (optional)", notes, { notes = it }, singleLine = true)
        UiText("This is an expression of interest. A clinical team must assess whether you can donate.")
    }
    Row(verticalAlignment = Alignment.Top) { Checkbox(consent, { consent = it }); UiText("Save these details on this device", modifier = Modifier.weight(1f)) }
    if (attempted) UiText("Please complete the required details and confirm permission.", color = Brand.orange)
    CareButton("Save donor draft", Brand.orange, onClick = {
        attempted = true
        val emailOK = email.isBlank() || Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(email)
        if (name.trim().length >= 2 && RegistrationRules.validPhone(phone) && ageOK && emailOK && gender.isNotBlank() && group.isNotBlank() && directory.validTown(region, town) && consent) {
            // Reads the existing donor JSON and overwrites selected fields, stores the blood group
            // as its own key, and marks membership as dirty; apply() writes asynchronously.
            MembershipStore.local(context).edit()
                .putString("donor_profile", MembershipStore.donor(context).put("active", true).put("lastDonation", lastDonation).put("status", "Registered interest").put("availability", availability).put("region", region).put("township", town).put("notes", notes.trim()).toString())
                .putString("blood_group", group).putBoolean("membershipDirty", true).apply()
            // Phone is normalized, text fields trimmed, the town is stored under both township and
            // place, and savedAt is epoch milliseconds.
            save(JSONObject().put("kind", "Become a donor").put("name", name.trim()).put("phone", RegistrationRules.normalizePhone(phone)).put("email", email.trim()).put("age", age).put("gender", gender).put("group", group).put("region", region).put("township", town).put("place", town).put("lastDonation", formatDate(lastDonation)).put("availability", availability).put("notes", notes.trim()).put("savedAt", System.currentTimeMillis()))
        }
    })
}
