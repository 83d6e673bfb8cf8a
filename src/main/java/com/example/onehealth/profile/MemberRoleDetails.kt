/*
 * Two composables for a member profile: one views and edits donor or requester details held as a
 * JSON string in local preferences, the other pulls member data from the cloud. MemberRoleDetails
 * edits a saveable copy of that JSON and writes it back under a role-specific key only on Save.
 * Save also sets membershipDirty and, when the backend holds a member id, pushes through
 * saveMemberDetails. MemberSync reads the same dirty flag to confirm before a download overwrites
 * local data, and calls onLoaded after a successful load or pull.
 */
package com.example.onehealth.profile

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import com.example.onehealth.Brand
import com.example.onehealth.auth.RegistrationRules
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.facilities.CareDirectory
import com.example.onehealth.ui.DateSelection
import com.example.onehealth.ui.Detail
import com.example.onehealth.ui.Entry
import com.example.onehealth.ui.OneHealthMessageDialog
import com.example.onehealth.ui.SectionCard
import com.example.onehealth.ui.Selection
import com.example.onehealth.ui.formatDate
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A role of 2 shows the donor form; any other value shows the requester form.
 */
@Composable fun MemberRoleDetails(role: Int) {
  val context = LocalContext.current
  val prefs = MembershipStore.local(context)
  val directory = remember { CareDirectory(context) }
  val donor = role == 2
  val key = if (donor) "donor_profile" else "requester_profile"
  // Unsaved edits live only in raw, which survives recreation through rememberSaveable;
  // preferences change only when Save passes validation.
  var raw by rememberSaveable { mutableStateOf(prefs.getString(key, "{}") ?: "{}") }
  var editing by rememberSaveable { mutableStateOf(false) }
  var message by remember { mutableStateOf("") }
  var busy by remember { mutableStateOf(false) }
  // The JSON is reparsed from raw on every recomposition, so each read reflects the latest edit.
  val json = JSONObject(raw)
  val scope = rememberCoroutineScope()
  val accent = if (donor) Brand.orange else Brand.red
  // optString gives an empty string for a missing key, so absent fields show blank.
  fun value(k: String) = json.optString(k)
  // Each call reparses the current raw, so two calls in one handler build on each other; picking a
  // region then clearing township leaves both keys updated.
  fun change(k: String, v: Any) { raw = JSONObject(raw).put(k, v).toString() }
  TextButton({ editing = !editing }) {
    UiText(if (editing) "View details" else if (donor) "Edit Donor Information" else "Edit Blood Request", color = accent)
  }
  SectionCard(if (donor) "Donor Details" else "Blood Requester Details", color = accent) {
    if (donor) {
      Detail("Blood type", prefs.getString("blood_group", "") ?: "")
      UiText("Blood type is shared with Personal Details.")
      if (editing) {
        DateSelection("Last Donation Date", json.optLong("lastDonation"), false) { change("lastDonation", it) }
        DateSelection("Next Eligible Date (clinician provided)", json.optLong("nextEligible"), true) { change("nextEligible", it) }
        Selection("Donor Status", value("status"), listOf("Not assessed", "Assessment pending", "Deferred", "Registered interest"), { change("status", it) })
        Selection("Availability", value("availability"), listOf("Available to contact", "Not currently available"), { change("availability", it) })
        // The town list depends on the region, so a new region clears the chosen township.
        Selection("State / Region", value("region"), directory.regions, { change("region", it); change("township", "") })
        // Disabled until a region is chosen, since towns(value("region")) needs one.
        Selection("Preferred Area", value("township"), directory.towns(value("region")), { change("township", it) }, enabled = value("region").isNotBlank())
        Entry("Weight (kg)", value("weight"), { change("weight", it) }, keyboard = KeyboardType.Decimal)
        Entry("Eligibility notes", value("notes"), { change("notes", it) }, multiline = true)
      } else {
        Detail("Last Donation Date", formatDate(json.optLong("lastDonation")))
        Detail("Next Eligible Date (clinician provided)", formatDate(json.optLong("nextEligible")))
        Detail("Donor Status", value("status").ifBlank { "Not assessed" })
        Detail("Availability", value("availability"))
        // Only non-blank parts are joined; region "North" with an empty township shows just
        // "North".
        Detail("Preferred Area", listOf(value("region"), value("township")).filter(String::isNotBlank).joinToString(" • "))
        Detail("Weight (kg)", value("weight"))
        Detail("Eligibility notes", value("notes"))
      }
      UiText("Dates and weight do not confirm eligibility. A clinical team must assess each donation.")
    } else {
      if (editing) {
        Entry("Patient / Requester Name", value("patient"), { change("patient", it) })
        // Stored values use an ASCII hyphen while the list shows a minus sign; a stored "O-"
        // displays as "O−", and a pick is converted back before saving.
        Selection("Blood type", value("blood").replace('-', '−'), CareDirectory.bloodGroups, { change("blood", it.replace('−', '-')) })
        // A new region clears both township and hospital, because both lists depend on the region.
        Selection("State / Region", value("region"), directory.regions, { change("region", it); change("township", ""); change("hospital", "") })
        Selection("Township", value("township"), directory.towns(value("region")), { change("township", it) }, enabled = value("region").isNotBlank())
        // "Hospital not listed" is left out, so it cannot become a saved default.
        Selection("Default Hospital", value("hospital"), directory.hospitals(value("region")).filter { it != "Hospital not listed" }, { change("hospital", it) }, enabled = value("region").isNotBlank())
        // The number is normalized on every keystroke, so the stored value is always in normalized
        // form.
        Entry("Contact Number", value("phone"), { change("phone", RegistrationRules.normalizePhone(it)) }, keyboard = KeyboardType.Phone)
        Entry("Emergency Contact", value("emergency"), { change("emergency", RegistrationRules.normalizePhone(it)) }, keyboard = KeyboardType.Phone)
      } else {
        Detail("Patient / Requester Name", value("patient"))
        Detail("Blood type", value("blood"))
        Detail("Default Hospital", value("hospital"))
        Detail("Township", value("township"))
        Detail("Contact Number", value("phone"))
        Detail("Emergency Contact", value("emergency"))
        UiText("Saved defaults fill new requests. Dates, units, urgency, hospital and case details remain editable.")
      }
    }
    if (editing) Button(
      {
        val valid = if (donor) {
          val weight = value("weight"); weight.isBlank() || weight.toDoubleOrNull()?.let { it > 0 && it <= 500 } == true
        } else listOf(value("phone"), value("emergency")).all { it.isBlank() || RegistrationRules.validPhone(it) }
        if (!valid) message = "Please check the highlighted fields." else {
          // membershipDirty is what MemberSync checks before letting a download replace local
          // data.
          prefs.edit().putString(key, raw).putBoolean("membershipDirty", true).apply()
          editing = false
          message = "Saved on this device"
          // The cloud push runs only for a connected member; its callbacks set busy, which
          // disables Save, and replace the message with the result.
          if (!MembershipStore.backend(context).getString("member", "").isNullOrBlank()) scope.launch { saveMemberDetails(context, { busy = it }, { message = it }) }
        }
      },
      enabled = !busy
    ) { UiText("Save") }
    if (message.isNotBlank()) UiText(message)
  }
}
/**
 * Offers cloud load and download only when the backend holds a member id.
 */
@Composable fun MemberSync(onLoaded: () -> Unit) {
  val context = LocalContext.current; val backend = MembershipStore.backend(context)
  val scope = rememberCoroutineScope(); var message by remember { mutableStateOf("") }
  var busy by remember { mutableStateOf(false) }; var confirmRefresh by remember { mutableStateOf(false) }
  val member = backend.getString("member", "")
  // Without a member id, the prompt is shown and no buttons are composed.
  if (member.isNullOrBlank()) { UiText("Connect your account to receive your User ID and registration number."); return }
  // loadMemberDetails manages busy and message, and onLoaded runs only when it returns true.
  val load: () -> Unit = {
    scope.launch { if (loadMemberDetails(context, { busy = it }, { value -> message = value })) onLoaded() }
  }
  // Any exception shows its message; the finally block re-enables the buttons whether the pull
  // succeeds or fails.
  val download = {
    scope.launch { busy = true; try { MembershipStore.pull(context); onLoaded(); message = "Member details synced" } catch (e: Exception) { message = e.message.orEmpty() } finally { busy = false } }
  }
  Row {
    TextButton(load, enabled = !busy) { UiText("Load from cloud") }
    // When local changes are marked dirty, the confirmation dialog appears instead of downloading
    // at once.
    TextButton({ if (MembershipStore.local(context).getBoolean("membershipDirty", false)) confirmRefresh = true else download() }, enabled = !busy) { UiText("Download from cloud") }
  }
  // Confirming closes the dialog and then downloads; Cancel only closes it.
  if (confirmRefresh) OneHealthMessageDialog(
    { confirmRefresh = false },
    { TextButton({ confirmRefresh = false; download() }) { UiText("Download") } },
    dismissButton = { TextButton({ confirmRefresh = false }) { UiText("Cancel") } },
    title = { UiText("Download member replaces local membership data?") },
    message = { UiText("Unsaved local changes will be replaced. Save changes to the cloud first if they should be kept.") }
  )
  if (message.isNotBlank()) UiText(message)
}
