/*
 * Renders two donor screens and the suspend helpers they launch. CertificatesLevels loads the
 * donor profile once. It derives a level and progress bar from the donation total through
 * donorLevel, and builds a DonationCertificateData for each confirmed donation so it can be
 * previewed, shared or exported as a PDF. WalkInDonationScreen collects region, hospital, donation
 * type, occasion and notes, and passes them to saveWalkInDonation. Each helper shares the busy and
 * message states with its screen: busy disables the action buttons while work runs, and message
 * shows the outcome below the content.
 */
package com.example.onehealth.blood

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalContext
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.LocalInlineLanguageHeader
import com.example.onehealth.core.i18n.LocalLanguage
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.facilities.CareDirectory
import com.example.onehealth.facilities.MasterDirectoryRepository
import com.example.onehealth.ui.AppTextField
import com.example.onehealth.ui.CareButton
import com.example.onehealth.ui.Detail
import com.example.onehealth.ui.SectionCard
import com.example.onehealth.ui.Selection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Writes the certificate into the chosen document on the IO dispatcher, then reports the result in
 * message: the "my" text when language is "my", English otherwise.
 */
private suspend fun exportDonationCertificatePdf(
    language: String,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    context: Context,
    certificate: DonationCertificateData,
    uri: Uri
) {
    // Busy is set before the write so the share and export buttons disable. Message is cleared so
    // an earlier result is not shown during this attempt.
    busy.value = true
    message.value = ""
    try {
        withContext(Dispatchers.IO) { writeCertificate(context, certificate, uri) }
        message.value = if (language == "my") "လက်မှတ် PDF ကို သိမ်းပြီးပါပြီ။" else "Certificate PDF saved."
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        message.value = if (language == "my") "လက်မှတ် PDF ကို သိမ်း၍ မရပါ။ ပြန်ကြိုးစားပါ။" else "Could not save the certificate PDF. Please try again."
    } finally {
        busy.value = false
    }
}

/**
 * Sends the walk-in payload through repo.saveWalkIn and shows whether it was queued or submitted.
 * onSaved runs only after a successful call; on an exception the bloodError text is shown instead.
 */
private suspend fun saveWalkInDonation(
    repo: BloodRepository,
    hospitalName: String,
    directory: CareDirectory,
    onSaved: () -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    hospital: MutableState<String>,
    region: MutableState<String>,
    type: MutableState<String>,
    occasion: MutableState<String>,
    notes: MutableState<String>
) {
    busy.value = true
    message.value = ""
    try {
        // "Hospital not listed" has no directory entry, so its code is sent empty and only the
        // typed hospitalName identifies it. Notes are trimmed; the other fields go as selected.
        val payload = JSONObject()
            .put("hospitalName", hospitalName)
            .put("hospitalCode", if (hospital.value == "Hospital not listed") "" else directory.hospitalCode(region.value, hospital.value))
            .put("donationType", type.value)
            .put("occasion", occasion.value)
            .put("notes", notes.value.trim())
        val result = repo.saveWalkIn(payload)
        // A true _queued flag in the response means the donation was stored on the device for
        // later sync rather than sent now.
        message.value = if (result.optBoolean("_queued")) {
            "Saved on device / Pending Sync"
        } else {
            "Walk-in donation submitted for hospital verification."
        }
        onSaved()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        message.value = bloodError(error)
    } finally {
        busy.value = false
    }
}

/**
 * Picks the highest band the total reaches; start and target are the counts bounding it. For
 * example, 12 donations gives Silver from 10 toward 20, and 50 or more gives Honor Donor with both
 * start and target at 50.
 */
private fun donorLevel(total: Int): DonorLevelInfo = when {
    total >= 50 -> DonorLevelInfo("Honor Donor", "Honor Donor", 50, 50, Color(0xFF7B1FA2))
    total >= 20 -> DonorLevelInfo("Gold", "Honor Donor", 20, 50, Color(0xFFC9A227))
    total >= 10 -> DonorLevelInfo("Silver", "Gold", 10, 20, Color(0xFF8A9BA8))
    total >= 5 -> DonorLevelInfo("Brown", "Silver", 5, 10, Color(0xFF8D5B3A))
    else -> DonorLevelInfo("New Donor", "Brown", 0, 5, Brand.red)
}

/** The donor's level, its certificates, and a certificate for each confirmed donation to preview, share or export. */
@Composable
internal fun CertificatesLevels() {
    val context = LocalContext.current
    val repo = remember { BloodRepository(context) }
    val scope = rememberCoroutineScope()
    val language = LocalLanguage.current
    val setInline = LocalInlineLanguageHeader.current
    val profile = remember { mutableStateOf<JSONObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val zoom = remember { mutableStateOf<Bitmap?>(null) }
    val exporting = remember { mutableStateOf<DonationCertificateData?>(null) }
    // The launcher result carries only the chosen Uri, so the certificate to write is kept in
    // exporting before launch. A cancelled picker returns a null Uri and nothing is written.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        val certificate = exporting.value
        if (uri != null && certificate != null) scope.launch { exportDonationCertificatePdf(language, busy, message, context, certificate, uri) }
    }
    DisposableEffect(Unit) { CertificatesLevelsDisposable(setInline) }
    // Loads the profile once. On failure profile stays null, so only the error message renders and
    // neither card appears.
    LaunchedEffect(Unit) { profile.value = runCatching { repo.profile() }.onFailure { message.value = bloodError(it) }.getOrNull() }
    profile.value?.let { p ->
        val snap = donorSnapshot(p)
        val level = donorLevel(snap.totalDonations)
        SectionCard("Donor level", level.current, color = level.accent) {
            // Progress is the share of the band covered: 12 donations in Silver gives (12 - 10) /
            // (20 - 10) = 0.2. At Honor Donor start equals target, so the bar is held full instead
            // of dividing by zero.
            LinearProgressIndicator({ if (level.target == level.start) 1f else (snap.totalDonations - level.start).toFloat() / (level.target - level.start) }, Modifier.fillMaxWidth(), color = level.accent)
            // At the top band next repeats the current level, for example "55 / 50 → Honor Donor".
            UiText("${snap.totalDonations} / ${level.target} → ${level.next}", translate = false)
            // The same certificate list is shown twice: as dated rows in the order
            // IssuedDescendingComparator gives, then as one level chain in the order
            // ThresholdAscendingComparator gives.
            val levels = (0 until snap.certificates.length()).map { snap.certificates.getJSONObject(it) }
            levels.sortedWith(IssuedDescendingComparator()).forEach { Detail("${it.optString("level")} certificate", bloodDate(it.optLong("issued"))) }
            if (levels.isNotEmpty()) UiText("Levels: " + levels.sortedWith(ThresholdAscendingComparator()).joinToString(" → ") { it.optString("level") }, translate = false)
        }
        SectionCard("Donation certificates", color = Brand.red) {
            if (snap.donationCertificates.length() == 0) UiText("No confirmed donations yet.")
            for (i in 0 until snap.donationCertificates.length()) {
                val row = snap.donationCertificates.getJSONObject(i)
                // Blank fields fall back: name to the donor id, requestId to id, and certificateId
                // to "CERT-" plus id. So id 42 with no certificateId gives CERT-42.
                val certificate = DonationCertificateData(
                    snap.name.ifBlank { snap.donorId }, snap.donorId, row.optString("requester"), row.optString("hospital_name"),
                    bloodDate(row.optLong("created")), row.optString("requestId").ifBlank { row.optString("id") },
                    row.optString("certificateId").ifBlank { "CERT-" + row.optString("id") },
                )
                Detail(certificate.hospital, certificate.donationDate)
                Row {
                    // Preview stores a rendered bitmap in zoom, and the overlay at the end stays
                    // until its dismiss callback clears zoom.
                    OutlinedButton({ zoom.value = DonationCertificateRenderer.preview(context, certificate) }) { UiText("Preview") }
                    // Share and export are disabled while busy, so a second write cannot start
                    // over one still running.
                    OutlinedButton({ scope.launch { shareCertificate(context, language, busy, message, certificate, "My OneHealth blood donation certificate") } }, enabled = !busy.value, content = shareCertificateButtonContent)
                    OutlinedButton({ exporting.value = certificate; export.launch(certificate.fileName) }, enabled = !busy.value, content = downloadCertificateButtonContent)
                }
            }
        }
    }
    if (message.value.isNotBlank()) UiText(message.value)
    zoom.value?.let { DonationCertificateZoom(it) { zoom.value = null } }
}

/** A donation made without a blood request (walk-in, birthday, planned), kept on the phone and queued. */
@Composable
internal fun WalkInDonationScreen(onSaved: () -> Unit) {
    val context = LocalContext.current
    val repo = remember { BloodRepository(context) }
    val scope = rememberCoroutineScope()
    val setInline = LocalInlineLanguageHeader.current
    // The directory is held in state so it can be replaced after a master refresh, which
    // recomposes the region and hospital lists.
    val directory = remember { mutableStateOf(CareDirectory(context)) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val region = remember { mutableStateOf("") }
    val hospital = remember { mutableStateOf("") }
    val other = remember { mutableStateOf("") }
    val type = remember { mutableStateOf("Whole blood") }
    val occasion = remember { mutableStateOf("Voluntary") }
    val notes = remember { mutableStateOf("") }
    DisposableEffect(Unit) { WalkInDonationScreenDisposable(setInline) }
    // The hospital master is refreshed when stale, and the directory read after it.
    LaunchedEffect(Unit) { if (MasterDirectoryRepository(context).refreshCacheIfStale()) directory.value = CareDirectory(context) }
    Surface(shape = RoundedCornerShape(18.dp), color = Color(0xFF07977E).copy(alpha = 0.08f), content = proactiveDonationHeader)
    // Changing region clears the hospital, because the hospital choices come from the selected
    // region.
    Selection("State / Region *", region.value, directory.value.regions, { region.value = it; hospital.value = "" })
    Selection("Hospital / Blood Bank *", hospital.value, directory.value.hospitals(region.value), { hospital.value = it }, enabled = region.value.isNotBlank())
    // The "Hospital not listed" entry reveals a free-text name field. This string must match the
    // checks in the save handler and in saveWalkInDonation.
    if (hospital.value == "Hospital not listed") AppTextField(other.value, { other.value = it }, Modifier.fillMaxWidth(), label = hospitalNameLabel, singleLine = true)
    Selection("Donation type", type.value, listOf("Whole blood", "Platelets", "Plasma"), { type.value = it })
    Selection("Occasion", occasion.value, listOf("Voluntary", "Birthday", "Planned donation"), { occasion.value = it })
    AppTextField(notes.value, { notes.value = it }, Modifier.fillMaxWidth(), label = notesLabel)
    Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFF168BD1).copy(alpha = 0.08f), content = offlineSyncNote)
    CareButton("Save walk-in donation", Brand.red, enabled = !busy.value) {
        // A blank name, from no hospital chosen or an empty free-text entry, stops the save with a
        // prompt instead of launching it.
        val name = if (hospital.value == "Hospital not listed") other.value.trim() else hospital.value
        if (name.isBlank()) message.value = "Choose the hospital or blood bank."
        else scope.launch { saveWalkInDonation(repo, name, directory.value, onSaved, busy, message, hospital, region, type, occasion, notes) }
    }
    if (message.value.isNotBlank()) UiText(message.value)
}
