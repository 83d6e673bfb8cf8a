/*
 * Compose screens for the Charity & Rescue section: finding and assigning organizations, sending
 * help requests and following their timeline, volunteering, donating to campaigns, and registering
 * an organization. Every screen reads its lists from CharityStore through the Context, and after
 * each write it reads the list again into a state so the page recomposes with the stored result.
 * Messages for the user go into a notice state that CharityPage shows under the title.
 * Registration also keeps its own "applications" array in the "onehealth_charity" preferences,
 * newest first, which refresh joins with each organization's current verification status.
 */
package com.example.onehealth.charity

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.VolunteerActivism
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.location.LocationRepository
import com.example.onehealth.ui.CareButton
import com.example.onehealth.ui.Detail
import com.example.onehealth.ui.Entry
import com.example.onehealth.ui.SectionCard
import com.example.onehealth.ui.Selection
import com.example.onehealth.ui.StageIndicator
import com.example.onehealth.ui.StatusPill
import com.example.onehealth.ui.formatDate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// The screens the Charity & Rescue landing opens, over CharityStore.

/** A page with a back button and a title over a scrolling column. */
@Composable
private fun CharityPage(title: String, onBack: () -> Unit, notice: String = "", content: @Composable ColumnScope.() -> Unit) {
    // Padding comes after verticalScroll, so the 16 dp inset is part of the scrolled content and
    // moves with it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { UiIcon(Icons.Outlined.ArrowBack, "Back", tint = Brand.ink) }
            UiText(title, color = Brand.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // The notice line is drawn only when there is text, and the test tag lets UI tests find
        // it.
        if (notice.isNotBlank()) UiText(notice, Modifier.testTag("charity-notice-text"), color = Brand.tealDark, fontWeight = FontWeight.SemiBold)
        content()
    }
}

/**
 * The chosen label is mapped back to its request by comparing labels, so the first request with a
 * matching label wins.
 */
private fun requestLabel(request: HelpRequest) = "${request.id} · ${request.location}"

/**
 * Rounds to whole kyat with the default locale's grouping; for example 1234567.8 gives "1,234,568
 * MMK" in an English locale.
 */
private fun amountText(amount: Double) = "%,.0f MMK".format(amount)

/** "Charity Map": verified organizations, ranked for the user's place or for a help request, which one of them can take. */
@Composable
fun CharityOrganizationsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Kept in a state so that an assignment can reload the requests and show the new owner.
    val requests = remember { mutableStateOf(CharityStore.getRequests(context)) }
    // Only approved organizations are offered. The list is read once per entry into the screen.
    val organizations = remember { CharityStore.getOrganizations(context).filter { it.verificationStatus == VerificationStatus.Approved } }
    val equipment = remember { CharityStore.getEquipment(context) }
    val place = remember { LocationRepository(context).saved()?.label.orEmpty() }
    // An empty id stands for "Near me".
    val selected = rememberSaveable { mutableStateOf("") }
    val notice = rememberSaveable { mutableStateOf("") }
    // This is null when "Near me" is chosen or when the selected id is no longer in the store.
    val request = requests.value.firstOrNull { it.id == selected.value }
    // Without a request, a stand-alone HelpRequest carrying the saved place as its location is
    // matched, so the ranking then depends on the user's place. The result is recomputed on every
    // recomposition.
    val matches = CharityStore.matchOrganizations(request ?: HelpRequest(location = place, description = "", patientInfo = ""), organizations)
    CharityPage("Find Organizations", onBack, notice.value) {
        // "Near me" matches no request label, so choosing it sets the id back to empty through
        // orEmpty.
        Selection("Match to help request", request?.let(::requestLabel) ?: "Near me", listOf("Near me") + requests.value.map(::requestLabel)) { choice ->
            selected.value = requests.value.firstOrNull { requestLabel(it) == choice }?.id.orEmpty()
        }
        // Each match is an organization paired with its score. toInt truncates the score, so 87.9
        // shows as "Match 87".
        matches.forEach { (org, score) ->
            SectionCard(org.name, "${org.type} · ${org.township}", Icons.Outlined.Groups) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    StatusPill(org.availability.name)
                    StatusPill("Match ${score.toInt()}", Brand.blue)
                }
                Detail("Service area", org.serviceArea)
                Detail("Phone", org.phone)
                Detail("Services", org.emergencyServices)
                // Lists the equipment whose orgId is this organization's id, separated by commas.
                // The line is blank when there is none.
                Detail("Equipment", equipment.filter { it.orgId == org.id }.joinToString { "${it.name} (${it.status})" })
                // The assign button appears only while a help request is selected.
                if (request != null) CareButton("Assign ${request.id}") {
                    // A false result means another organization already holds the request. The
                    // requests are read again in both cases.
                    val assigned = CharityStore.assignRequest(context, request.id, org.id)
                    requests.value = CharityStore.getRequests(context)
                    notice.value = if (assigned) "${request.id} assigned to ${org.name}" else "${request.id} is already taken by another organization"
                }
            }
        }
    }
}

/** Routes.RESCUE_ACTIVITY: help requests and their timeline, volunteering, and certificates. */
@Composable
fun CharityRescueActivityScreen(onBack: () -> Unit, open: (String) -> Unit) {
    val context = LocalContext.current
    val requests = remember { mutableStateOf(CharityStore.getRequests(context)) }
    val organizations = remember { CharityStore.getOrganizations(context).associateBy { it.id } }
    val volunteers = remember { mutableStateOf(CharityStore.getVolunteers(context)) }
    val notice = rememberSaveable { mutableStateOf("") }
    val category = rememberSaveable { mutableStateOf(HelpRequestCategory.Ambulance.name) }
    val urgency = rememberSaveable { mutableStateOf(HelpRequestUrgency.Urgent.name) }
    val location = rememberSaveable { mutableStateOf("") }
    val description = rememberSaveable { mutableStateOf("") }
    val patient = rememberSaveable { mutableStateOf("") }
    // Field errors stay hidden until the first send attempt and are hidden again after a
    // successful send.
    val tried = rememberSaveable { mutableStateOf(false) }
    val name = rememberSaveable { mutableStateOf("") }
    val phone = rememberSaveable { mutableStateOf("") }
    val township = rememberSaveable { mutableStateOf("") }
    val skill = rememberSaveable { mutableStateOf(VolunteerSkill.FirstAid.name) }
    CharityPage("My rescue activity", onBack, notice.value) {
        SectionCard("Request help", icon = Icons.Outlined.VolunteerActivism, accent = Brand.red) {
            Selection("Category", category.value, HelpRequestCategory.entries.map { it.name }) { category.value = it }
            Selection("Urgency", urgency.value, HelpRequestUrgency.entries.map { it.name }) { urgency.value = it }
            // The error text is non-null only after an attempt with a blank location.
            Entry("Location", location.value, { location.value = it }, "Enter the location".takeIf { tried.value && location.value.isBlank() })
            Entry("What is needed", description.value, { description.value = it }, "Describe what is needed".takeIf { tried.value && description.value.isBlank() }, multiline = true)
            Entry("Patient or contact", patient.value, { patient.value = it })
            CareButton("Send help request", Brand.red) {
                tried.value = true
                // Location and description are required. Patient or contact is optional.
                if (location.value.isBlank() || description.value.isBlank()) return@CareButton
                // valueOf cannot fail here because both selections offer only entry names.
                val request = HelpRequest(
                    category = HelpRequestCategory.valueOf(category.value), urgency = HelpRequestUrgency.valueOf(urgency.value),
                    location = location.value.trim(), description = description.value.trim(), patientInfo = patient.value.trim(),
                )
                CharityStore.addRequest(context, request)
                requests.value = CharityStore.getRequests(context)
                notice.value = "${request.id} sent"
                // The form is reset after saving, and tried is reset with it so that the empty
                // fields do not show errors.
                tried.value = false; location.value = ""; description.value = ""; patient.value = ""
            }
        }
        requests.value.forEach { request ->
            SectionCard("${request.category.name} · ${request.urgency.name}", request.id, Icons.Outlined.Campaign) {
                // Receives the current stage's ordinal and one blank label for each TimelineStatus
                // entry, so the stages are drawn without names.
                StageIndicator(request.timelineStatus.ordinal, TimelineStatus.entries.map { "" })
                StatusPill(request.timelineStatus.name)
                Detail("Location", request.location)
                Detail("Description", request.description)
                // Shows the organization's name, falls back to the raw id when the organization is
                // unknown, and stays blank while the request is unassigned.
                Detail("Organization", request.assignedOrgId?.let { organizations[it]?.name ?: it }.orEmpty())
                Detail("Team", request.assignedTeamId.orEmpty())
                Detail("Arrival", request.estArrival)
                // This is null at the last status, so no advance button is drawn there.
                val next = TimelineStatus.entries.getOrNull(request.timelineStatus.ordinal + 1)
                // A request goes to an organization first; the organization's progress follows.
                if (request.assignedOrgId.isNullOrBlank()) {
                    // Opens the "Charity Map" route, where CharityOrganizationsScreen can assign
                    // this request.
                    OutlinedButton({ open("Charity Map") }, Modifier.fillMaxWidth()) { UiText("Find an organization") }
                } else if (next != null) CareButton("Mark ${next.name}") {
                    // Advances the request by exactly one stage per tap.
                    CharityStore.updateRequestTimeline(context, request.id, next)
                    requests.value = CharityStore.getRequests(context)
                }
            }
        }
        SectionCard("Volunteer", icon = Icons.Outlined.Groups) {
            Entry("Name", name.value, { name.value = it })
            Entry("Phone", phone.value, { phone.value = it })
            Entry("Township", township.value, { township.value = it })
            Selection("Skill", skill.value, VolunteerSkill.entries.map { it.name }) { skill.value = it }
            CareButton("Join as volunteer") {
                // Name and phone are required. Township and skill may stay as they are.
                if (name.value.isBlank() || phone.value.isBlank()) {
                    notice.value = "Enter your name and phone"
                    return@CareButton
                }
                // The single chosen skill becomes a one-element list, and the township also serves
                // as the service area.
                CharityStore.addVolunteer(context, Volunteer(name = name.value.trim(), phone = phone.value.trim(), township = township.value.trim(), skills = listOf(skill.value), serviceArea = township.value.trim()))
                volunteers.value = CharityStore.getVolunteers(context)
                notice.value = "Thank you for volunteering"
                name.value = ""; phone.value = ""; township.value = ""
            }
            // One line for each volunteer the store returns, showing skills, township and status.
            volunteers.value.forEach { Detail(it.name, "${it.skills.joinToString()} · ${it.township} · ${it.status}") }
        }
        SectionCard("Certificates") {
            // Certificates are read from the store on every recomposition rather than kept in a
            // state.
            CharityStore.getCertificates(context).forEach { Detail(it.holderName, "${it.activity} · ${it.verificationRef} · ${formatDate(it.date)}") }
        }
    }
}

/** "Charity Donations": campaigns with their progress, a gift to one of them with its receipt, and the gifts made. */
@Composable
fun CharityDonationsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val campaigns = remember { mutableStateOf(CharityStore.getCampaigns(context)) }
    val organizations = remember { CharityStore.getOrganizations(context).associateBy { it.id } }
    val history = remember { mutableStateOf(CharityStore.getAuditHistory(context)) }
    val notice = rememberSaveable { mutableStateOf("") }
    CharityPage("Donate", onBack, notice.value) {
        campaigns.value.forEach { campaign ->
            key(campaign.id) {
                val amount = rememberSaveable { mutableStateOf("") }
                val error = rememberSaveable { mutableStateOf<String?>(null) }
                SectionCard(campaign.title, organizations[campaign.orgId]?.name.orEmpty(), Icons.Outlined.Campaign, Brand.orange) {
                    UiText(campaign.description, color = Brand.muted, fontSize = 12.sp)
                    // The fraction is clamped to 0..1, so 150,000 collected of a 100,000 goal
                    // shows a full bar.
                    LinearProgressIndicator({ (campaign.collectedAmount / campaign.goalAmount).toFloat().coerceIn(0f, 1f) }, Modifier.fillMaxWidth(), color = Brand.orange)
                    // translate = false keeps the formatted amounts out of translation.
                    UiText("${amountText(campaign.collectedAmount)} of ${amountText(campaign.goalAmount)}", translate = false, color = Brand.ink, fontWeight = FontWeight.SemiBold)
                    Detail("Until", formatDate(campaign.deadline))
                    campaign.updates.forEach { UiText("• $it", color = Brand.muted, fontSize = 12.sp) }
                    // Typing clears the field's error.
                    Entry("Amount (MMK)", amount.value, { amount.value = it; error.value = null }, error.value, KeyboardType.Number)
                    CareButton("Donate", Brand.orange) {
                        // Anything that is not a plain number is rejected, for example "1,000", as
                        // are zero and negative amounts.
                        val gift = amount.value.trim().toDoubleOrNull()
                        if (gift == null || gift <= 0) {
                            error.value = "Enter an amount above 0"
                            return@CareButton
                        }
                        // Writes the whole campaign list back with the gift added only to this
                        // campaign, starting from the screen's copy of the list.
                        CharityStore.saveCampaigns(context, campaigns.value.map { if (it.id == campaign.id) it.copy(collectedAmount = it.collectedAmount + gift) else it })
                        // The campaign and amount keys here are the ones the My donations list
                        // reads from "Donation" entries in the audit history, which is reloaded
                        // just below.
                        val receipt = CharityStore.generateReceipt(context, "Donation", JSONObject().put("campaignId", campaign.id).put("campaign", campaign.title).put("amount", gift))
                        campaigns.value = CharityStore.getCampaigns(context)
                        history.value = CharityStore.getAuditHistory(context)
                        notice.value = "Thank you. Receipt $receipt"
                        amount.value = ""
                    }
                }
            }
        }
        SectionCard("My donations") {
            // Walks the audit array from its end, so the last-appended entry is listed first.
            for (index in history.value.length() - 1 downTo 0) {
                val entry = history.value.getJSONObject(index)
                // Skips receipts of other types, such as "Organization Registration".
                if (entry.optString("type") != "Donation") continue
                val details = entry.optJSONObject("details") ?: JSONObject()
                // A missing amount shows as 0 MMK.
                Detail(entry.optString("ref"), "${details.optString("campaign")} · ${amountText(details.optDouble("amount", 0.0))} · ${formatDate(entry.optLong("timestamp"))}")
            }
        }
    }
}

/**
 * The organization registrations sent from this phone ("applications" beside CharityStore's lists),
 * newest first, each with the review status its organization has now.
 */
internal suspend fun refresh(prefs: SharedPreferences, context: Context, applications: MutableState<List<JSONObject>>) {
    // Organizations are read on the IO dispatcher and indexed by id for the status lookup.
    val organizations = withContext(Dispatchers.IO) { CharityStore.getOrganizations(context) }.associateBy { it.id }
    // A missing preference gives an empty list.
    val saved = JSONArray(prefs.getString("applications", "[]") ?: "[]")
    // Each application's status is overwritten with its organization's current verification
    // status. Applications whose organization is not in the store keep their stored status.
    applications.value = (0 until saved.length()).map { saved.getJSONObject(it) }.onEach { application ->
        organizations[application.optString("orgId")]?.let { application.put("status", it.verificationStatus.name) }
    }
}

/** "Charity Org Registration": an organization's details and its registration document, sent for verification. */
@Composable
fun CharityOrgRegistrationScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Application records live in this private preferences file, apart from CharityStore's lists.
    val prefs = remember { context.getSharedPreferences("onehealth_charity", Context.MODE_PRIVATE) }
    val applications = remember { mutableStateOf(listOf<JSONObject>()) }
    val busy = remember { mutableStateOf(false) }
    val notice = rememberSaveable { mutableStateOf("") }
    // The order of these labels matters: the organization is built from the values by index, 0
    // through 9.
    val fields = listOf("Organization name", "Registration number", "Type", "Township", "Address", "Contact person", "Phone", "Service area", "Vehicles", "Services")
    // Each field's saved state is keyed by its label, and the list length is fixed, so the states
    // line up with the fields on every recomposition.
    val values = fields.map { rememberSaveable(it) { mutableStateOf("") } }
    val tried = rememberSaveable { mutableStateOf(false) }
    val document = remember { mutableStateOf("") }
    val documentMime = remember { mutableStateOf("") }
    // The uri is null when the user cancels the picker, and nothing changes then.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            // The type comes from the content resolver, or is empty if unknown. It is passed both
            // as a value and as a ref, and the ref's element is read afterwards, so whatever
            // encodeDocument leaves there becomes the stored type.
            val mime = Ref.ObjectRef<String>().apply { element = context.contentResolver.getType(uri).orEmpty() }
            // Encoding runs off the main thread. A failure puts its message, or an empty string,
            // into the notice.
            runCatching { withContext(Dispatchers.IO) { encodeDocument(context, uri, mime.element, mime) } }
                .onSuccess { document.value = it; documentMime.value = mime.element; notice.value = "Document attached" }
                .onFailure { notice.value = it.message.orEmpty() }
        }
    }
    // Runs once when the screen enters composition.
    LaunchedEffect(Unit) { loadApplications(busy, prefs, context, applications, notice) }
    CharityPage("Register Organization", onBack, notice.value) {
        SectionCard("Organization", icon = Icons.Outlined.Groups) {
            fields.forEachIndexed { index, label ->
                val error = when {
                    // Only the organization name is validated, and only after a submit attempt.
                    !tried.value -> null
                    index == 0 && values[0].value.isBlank() -> "Enter the organization name"
                    else -> null
                }
                Entry(label, values[index].value, { values[index].value = it }, error)
            }
            // The picker accepts PDFs and images.
            OutlinedButton({ picker.launch(arrayOf("application/pdf", "image/*")) }, Modifier.fillMaxWidth()) {
                UiText(if (document.value.isBlank()) "Camera / Upload certificate or license" else "Document attached")
            }
            // The button is disabled while the applications are loading.
            CareButton("Submit for verification", enabled = !busy.value) {
                tried.value = true
                val value = values.map { it.value.trim() }
                val name = value[0]
                // A blank name stops the submit here, and the field shows its error because tried
                // is now set.
                if (name.isBlank()) return@CareButton
                if (document.value.isBlank()) {
                    notice.value = "Attach the registration document"
                    return@CareButton
                }
                // The vehicle count falls back to 0 when it does not parse, for example "two".
                val organization = CharityOrganization(
                    name = name, regNo = value[1], type = value[2], township = value[3], address = value[4], contact = value[5],
                    phone = value[6], serviceArea = value[7], availableVehicles = value[8].toIntOrNull() ?: 0, emergencyServices = value[9],
                )
                CharityStore.addOrganization(context, organization)
                // The application stores the encoded document and its type next to the
                // organization id.
                val application = JSONObject().put("orgId", organization.id).put("name", name).put("regNo", value[1])
                    .put("documentType", documentMime.value).put("document", document.value)
                    .put("status", organization.verificationStatus.name).put("submittedAt", organization.createdAt)
                val saved = JSONArray(prefs.getString("applications", "[]") ?: "[]")
                // Builds a new array with this application first, followed by the earlier ones,
                // which keeps the stored list newest first.
                prefs.edit().putString("applications", JSONArray().put(application).also { all -> for (i in 0 until saved.length()) all.put(saved.get(i)) }.toString()).apply()
                val receipt = CharityStore.generateReceipt(context, "Organization Registration", JSONObject().put("orgId", organization.id).put("name", name))
                notice.value = "Submitted for verification. Receipt $receipt"
                // Clears the form and the document. documentMime is replaced on the next pick.
                tried.value = false; values.forEach { it.value = "" }; document.value = ""
                // Reloads the applications so that the new one appears.
                scope.launch { loadApplications(busy, prefs, context, applications, notice) }
            }
        }
        SectionCard("My applications") {
            // Each application shows its name, submission date and current status.
            applications.value.forEach { application ->
                Detail("${application.optString("name")} · ${formatDate(application.optLong("submittedAt"))}", application.optString("status"))
            }
        }
    }
}
