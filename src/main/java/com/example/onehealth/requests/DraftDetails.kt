/*
 * Shows a saved draft, held as a JSONObject, as read-only Compose cards. A status pill comes
 * first, then the layout is picked by which keys the draft holds. A draft with "patient" gets the
 * blood-request layout of four cards, and one with "name" gets a single donor card. Any other
 * draft gets a generic card.
 */
package com.example.onehealth.requests

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bloodtype
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.runtime.Composable

import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.localized
import com.example.onehealth.ui.Detail
import com.example.onehealth.ui.SectionCard
import com.example.onehealth.ui.StatusPill
import com.example.onehealth.ui.formatDate

import org.json.JSONObject

@Composable
fun DraftDetails(draft: JSONObject) {
    // A draft counts as submitted only when serverId is present and not blank, so whitespace-only
    // ids read as unsent. Both pill texts use the same orange.
    val sid = draft.optString("serverId"); val submitted = sid.isNotBlank()
    StatusPill(if (submitted) "Submitted to administrator" else "Saved on this device · Not submitted", Brand.Orange)

    // The kind of draft is told apart by the fields it carries.
    when {
        // This is checked before "name", so a draft holding both keys shows as a blood request.
        draft.has("patient") -> {
            SectionCard("Patient details", icon = Icons.Outlined.PersonOutline, tint = Brand.Red) {
                // Age joins value and unit with a space, e.g. "3" and "months" give "3 months".
                // Only the gender, urgency, relationship and availability values go through
                // localized(); the rest show raw.
                Detail("Name", draft.optString("patient")); Detail("Age", "${draft.optString("age")} ${draft.optString("ageUnit")}"); Detail("Gender", (draft.optString("gender")).localized())
            }
            SectionCard("Blood requirements", icon = Icons.Outlined.Bloodtype, tint = Brand.Red) {
                Detail("Blood group / component", "${draft.optString("bloodGroup")} • ${draft.optString("component")}"); Detail("Units", draft.optString("units"))
                // needBy is read as epoch-style Long via optLong, which yields 0 when the key is
                // absent, and is shown with time.
                Detail("Urgency", draft.optString("urgency").localized()); Detail("Need by", formatDate(draft.optLong("needBy"), withTime = true))
            }
            SectionCard("Receiving hospital", icon = Icons.Outlined.LocalHospital) {
                // Township and region are joined with a comma, e.g. "Dagon", "Yangon" give "Dagon,
                // Yangon".
                Detail("Hospital", draft.optString("hospitalName")); Detail("Township / region", "${draft.optString("township")}, ${draft.optString("region")}"); Detail("Ward / room / bed", draft.optString("ward"))
            }
            SectionCard("Contact & notes", icon = Icons.Outlined.Call) {
                Detail("Contact", draft.optString("contactName")); Detail("Phone", draft.optString("phone")); Detail("Relationship", draft.optString("relationship").localized()); Detail("Notes", draft.optString("notes"))
            }
        }
        draft.has("name") -> {
            SectionCard("Donor details", tint = Brand.Orange) {
                Detail("Name", draft.optString("name")); Detail("Phone", draft.optString("phone")); Detail("Email", draft.optString("email"))
                Detail("Age", draft.optString("age")); Detail("Gender", (draft.optString("gender")).localized()); Detail("Blood group", draft.optString("group"))
                Detail("Location", "${draft.optString("township")}, ${draft.optString("region")}"); Detail("Last donation", draft.optString("lastDonation"))
                Detail("Availability", (draft.optString("availability")).localized()); Detail("Notes", draft.optString("notes"))
            }
        }
        else -> SectionCard(draft.optString("kind", "Draft")) { Detail("Blood group / service", draft.optString("group")); Detail("Location", draft.optString("place")) }
    }
}
