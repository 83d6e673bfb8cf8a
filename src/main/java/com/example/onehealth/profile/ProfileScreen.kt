/*
 * Builds the profile from two settings stores taken from MembershipStore: local, which holds the
 * personal details and township, and backend, which holds the session (member, token,
 * registrationNumber). One listener on both bumps a revision counter, and reading that counter
 * makes the screen compose again after any change. Personal edits live in a JSON draft until Save.
 * Save writes them to local with "membershipDirty" set and then starts a sync. An ID card scan
 * fills only empty fields, and a GPS update writes township and region before queuing the sync
 * job. The photo panel crops a picked or taken picture and hands it to saveAccountPhoto; when no
 * member is stored, it offers register and sign-in. Logout always passes through a confirm dialog.
 */
package com.example.onehealth.profile

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.onehealth.Brand
import com.example.onehealth.auth.RegistrationRules
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.location.LocationRepository
import com.example.onehealth.core.location.SavedLocation
import com.example.onehealth.core.location.SharedLocationService
import com.example.onehealth.core.network.ServerConfig
import com.example.onehealth.facilities.CareDirectory
import com.example.onehealth.ui.AppTextField
import com.example.onehealth.ui.DateSelection
import com.example.onehealth.ui.Detail
import com.example.onehealth.ui.Entry
import com.example.onehealth.ui.OneHealthMessageDialog
import com.example.onehealth.ui.RecoveryEmailButton
import com.example.onehealth.ui.SectionCard
import com.example.onehealth.ui.Selection
import com.example.onehealth.ui.ThemeSettings
import com.example.onehealth.ui.formatDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The personal details the profile keeps in onehealth_local (dob is a Long there; the rest are texts). */
private val personalKeys = listOf("name", "phone", "dob", "gender", "blood_group", "father_name", "identity_number", "address")

/**
 * The member's profile: member cards, personal details (with the ID card scan and the current
 * location), requester and donor details, member sync, the photo and the account connection, the
 * password and recovery email, theme and security settings, and logout.
 */
@Composable
fun ProfileScreen(onBack: () -> Unit, onOpen: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both stores are remembered once, so the listener below stays attached to the same instances
    // across recompositions.
    val local = remember { MembershipStore.local(context) }
    val backend = remember { MembershipStore.backend(context) }
    // Any change to the profile or the session (a save, a sync, a sign-in or out) redraws the screen.
    var revision by remember { mutableIntStateOf(0) }
    DisposableEffect(local, backend) {
        // Any key in either store counts, so a write from this screen, the sync job or a sign-in
        // all redraw the screen.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> revision++ }
        local.registerOnSharedPreferenceChangeListener(listener)
        backend.registerOnSharedPreferenceChangeListener(listener)
        ProfileScreenDisposer(local, listener, backend)
    }
    // Reading revision here makes each change read the settings below again.
    revision
    val name = local.getString("name", "").orEmpty()
    val phone = local.getString("phone", "").orEmpty()
    val member = backend.getString("member", "").orEmpty()
    // Both a member id and a token are needed. A member with no token counts as signed out, which
    // hides the password, recovery and logout controls.
    val signedIn = member.isNotBlank() && !backend.getString("token", "").isNullOrBlank()
    // Uses the Long-dob constructor. Email, idType, verified, organization and city keep their
    // defaults.
    val identity = MemberIdentity(
        member, name, local.getLong("dob", 0L), local.getString("gender", "").orEmpty(),
        local.getString("blood_group", "").orEmpty(), backend.getString("registrationNumber", "").orEmpty(), phone,
    )
    // Percentage of the eight personal keys that are set, with dob counting when non-zero. Integer
    // division rounds down: 5 set gives 500 / 8 = 62.
    val completion = personalKeys.count { if (it == "dob") local.getLong(it, 0L) != 0L else !local.getString(it, "").isNullOrBlank() } * 100 / personalKeys.size
    // Survives recreation through rememberSaveable. 0 selects the personal details, and any other
    // value selects MemberRoleDetails for that card.
    var card by rememberSaveable { mutableIntStateOf(0) }
    // Bumped by MemberSync's callback. Because it is a key of the role details, they are built
    // anew and read the freshly loaded data.
    var loaded by remember { mutableIntStateOf(0) }
    val logoutBusy = remember { mutableStateOf(false) }
    val logoutMessage = remember { mutableStateOf("") }
    val logoutConfirm = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        UiText("Profile", color = Brand.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        MemberCards(identity, MembershipStore.donor(context).optBoolean("active"), completion, card) { card = it }
        // The card shown picks the details below: member (personal), requester or donor.
        // These read the session as they are composed: a sign-in or out composes them anew.
        key(member) {
            if (card == 0) PersonalDetails(local, revision)
            else key(card, loaded) { MemberRoleDetails(card) }
            MemberSync { loaded++ }
        }
        PhotoPanel(name, phone, member)
        if (signedIn) {
            AccountPasswordSettingsCard(phone)
            RecoveryEmailButton()
        }
        SectionCard("Settings", icon = Icons.Outlined.Settings) {
            ThemeSettings(onAccessibility = { onOpen("Accessibility") })
        }
        if (signedIn) {
            // The button only opens the confirm dialog; signing out happens from the dialog.
            OutlinedButton({ logoutConfirm.value = true }, Modifier.fillMaxWidth(), content = ComposableSingletons.logoutButtonContent)
        }
        if (logoutMessage.value.isNotBlank()) UiText(logoutMessage.value)
    }
    // While logout is busy, dismissing does nothing and the confirm button is disabled, so one
    // signOutFromProfile runs at a time and the dialog stays until it ends.
    if (logoutConfirm.value) OneHealthMessageDialog(
        onDismissRequest = { if (!logoutBusy.value) logoutConfirm.value = false },
        confirmButton = {
            TextButton(
                { scope.launch { signOutFromProfile(context, onBack, logoutBusy, logoutMessage, logoutConfirm) } },
                enabled = !logoutBusy.value,
                content = ComposableSingletons.logoutButtonContent,
            )
        },
        dismissButton = { TextButton({ logoutConfirm.value = false }, content = ComposableSingletons.cancelButtonContent) },
        title = ComposableSingletons.logoutDialogTitle,
        text = ComposableSingletons.logoutDialogText,
    )
}

/**
 * Personal details: shown, edited (with a discard prompt), filled from an ID card scan, and the
 * current location. revision (the screen's count of settings changes) redraws them after a change.
 */
@Composable
private fun PersonalDetails(local: SharedPreferences, revision: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so region lookups reuse one directory for the life of this section.
    val directory = remember { CareDirectory(context) }
    // The edits as JSON while editing, "" otherwise.
    var draft by rememberSaveable { mutableStateOf("") }
    var discard by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val feedback = remember { mutableStateOf("") }
    val locationBusy = remember { mutableStateOf(false) }
    // Runs in this section's scope. locationBusy disables the location button until the update
    // ends.
    val locate = { scope.launch { updateProfileLocation(context, directory, locationBusy, feedback) } }
    // A grant of either fine or coarse location is enough; denying both only sets a message.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) locate() else feedback.value = "Location permission is needed to use GPS."
    }
    // Gives the stored values in the same shape the draft uses, with dob as a Long. Edit seeds the
    // draft from it, and changed compares against it.
    fun saved() = JSONObject().apply {
        personalKeys.forEach { if (it == "dob") put(it, local.getLong(it, 0L)) else put(it, local.getString(it, "").orEmpty()) }
    }
    val editing = draft.isNotBlank()
    // Right after Edit the draft is saved()'s own text, so changed starts false and discarding
    // asks nothing.
    val changed = editing && JSONObject(draft).toString() != saved().toString()
    // Back is intercepted only when there are unsaved changes. Otherwise it passes on, and an
    // unchanged draft is simply left behind.
    BackHandler(changed) { discard = true }
    SectionCard("Personal Details", icon = Icons.Outlined.Badge) {
        // Reading revision here redraws the details after a change of the settings (an applied ID card).
        revision
        if (editing) {
            val json = JSONObject(draft)
            // Each field edit parses the current draft again and stores it back as text. Being a
            // String, the draft also survives recreation through rememberSaveable.
            fun change(key: String, value: Any) { draft = JSONObject(draft).put(key, value).toString() }
            Entry("Full name", json.optString("name"), { change("name", it) })
            // The phone is normalized as it is typed, so the draft always holds the normalized
            // form.
            Entry("Phone number", json.optString("phone"), { change("phone", RegistrationRules.normalizePhone(it)) }, keyboard = KeyboardType.Phone)
            DateSelection("Date of birth", json.optLong("dob"), false) { change("dob", it) }
            Selection("Gender", json.optString("gender"), CareDirectory.genders, { change("gender", it) })
            Selection("Blood type", json.optString("blood_group"), CareDirectory.bloodGroups, { change("blood_group", it) })
            Entry("Father name", json.optString("father_name"), { change("father_name", it) })
            Entry("Identity number", json.optString("identity_number"), { change("identity_number", it) })
            Entry("Address", json.optString("address"), { change("address", it) }, multiline = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Cancel asks for confirmation only when something changed; otherwise it leaves
                // edit mode at once.
                TextButton({ if (changed) discard = true else draft = "" }, content = ComposableSingletons.cancelEditButtonContent)
                Button({
                    // The name is required. The phone is optional, but a non-blank one must pass
                    // validPhone. Example: a blank phone with a name saves; "12" with a name shows
                    // the phone error.
                    error = when {
                        json.optString("name").isBlank() -> "Enter your full name."
                        json.optString("phone").isNotBlank() && !RegistrationRules.validPhone(json.optString("phone")) -> "Enter a valid phone number."
                        else -> ""
                    }
                    if (error.isBlank()) {
                        // Writes all eight keys in one batch, with texts trimmed and a missing dob
                        // stored as 0. membershipDirty marks them as not yet sent for
                        // MemberSyncManager.
                        local.edit().apply {
                            personalKeys.forEach { if (it == "dob") putLong(it, json.optLong(it)) else putString(it, json.optString(it).trim()) }
                        }.putBoolean("membershipDirty", true).apply()
                        // Clearing the draft leaves edit mode, so the stored values show next.
                        draft = ""
                        feedback.value = "Saved on this device"
                        // The local write is applied before the launch, so syncProfileFeedback
                        // starts from the saved values with membershipDirty already set.
                        scope.launch { syncProfileFeedback(context, feedback) }
                    }
                }) { UiText("Save") }
            }
            if (error.isNotBlank()) UiText(error, color = Brand.red)
        } else {
            Detail("Full name", local.getString("name", "").orEmpty())
            Detail("Phone number", local.getString("phone", "").orEmpty())
            Detail("Date of birth", formatDate(local.getLong("dob", 0L)))
            Detail("Gender", local.getString("gender", "").orEmpty())
            Detail("Blood type", local.getString("blood_group", "").orEmpty())
            Detail("Father name", local.getString("father_name", "").orEmpty())
            Detail("Identity number", local.getString("identity_number", "").orEmpty())
            Detail("Address", local.getString("address", "").orEmpty())
            // Joins township and region, skipping blanks: "A" and "B" give "A, B"; "A" and "" give
            // "A".
            Detail("Township", listOf(local.getString("location", "").orEmpty(), local.getString("region", "").orEmpty()).filter(String::isNotBlank).joinToString(", "))
            // Seeds the draft with the stored values and clears any earlier validation error.
            TextButton({ draft = saved().toString(); error = "" }) { UiText("Edit Personal Details") }
            OutlinedButton(
                {
                    // With fine location already granted, the update starts at once; otherwise
                    // both permissions are requested, and the launcher's result decides.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) locate()
                    else locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                },
                enabled = !locationBusy.value,
                content = ComposableSingletons.updateLocationButtonContent,
            )
        }
        if (feedback.value.isNotBlank()) UiText(feedback.value)
    }
    // The scanner is offered only outside edit mode, so a scan never writes under an open draft.
    // Its writes reach the screen's listener, and the revision that comes back redraws the
    // details.
    if (!editing) ProfileIdCardScanner(onApply = { fields ->
        applyIdCard(local, fields)
        scope.launch { syncProfileFeedback(context, feedback) }
    })
    // Confirming clears the draft and drops the edits; dismissing keeps editing.
    if (discard) OneHealthMessageDialog(
        onDismissRequest = { discard = false },
        confirmButton = { TextButton({ discard = false; draft = "" }, content = ComposableSingletons.discardButtonContent) },
        dismissButton = { TextButton({ discard = false }, content = ComposableSingletons.keepEditingButtonContent) },
        title = ComposableSingletons.discardDialogTitle,
        text = ComposableSingletons.discardDialogText,
    )
}

/**
 * Fills only the personal details that are still empty from an ID card scan; a blood group is
 * taken only with its Rh sign (kept with the minus sign U+2212, as the profile stores it).
 */
internal fun applyIdCard(local: SharedPreferences, fields: JSONObject) {
    // One editor collects every fill and is applied once at the end.
    val edit = local.edit()
    // Checks the stored value, not this batch, so an existing non-blank detail is never
    // overwritten; the value is trimmed.
    fun fill(key: String, value: String) {
        if (value.isNotBlank() && local.getString(key, "").isNullOrBlank()) edit.putString(key, value.trim())
    }
    fill("name", fields.optString("fullName"))
    fill("father_name", fields.optString("fatherName"))
    fill("gender", fields.optString("gender"))
    // The phone is normalized first. If that leaves it blank, nothing is written.
    fill("phone", RegistrationRules.normalizePhone(fields.optString("phone")))
    fill("identity_number", fields.optString("identityNumber"))
    fill("address", fields.optString("address"))
    // Example: " ab- " becomes "AB−", the ASCII hyphen turned into U+2212. It is kept only when
    // the result is one of CareDirectory.bloodGroups.
    val blood = fields.optString("bloodGroup").trim().uppercase().replace('-', '−')
    if (blood in CareDirectory.bloodGroups) fill("blood_group", blood)
    // Only an unset dob is filled, and only with a real date. Parsing is strict, so "1990-02-30"
    // gives 0 and writes nothing.
    if (local.getLong("dob", 0L) == 0L) parseDob(fields.optString("dob")).takeIf { it != 0L }?.let { edit.putLong("dob", it) }
    // The flag is set even when no field was filled.
    edit.putBoolean("membershipDirty", true).apply()
}

/** Takes the device's current position as the home location and the profile's township and region. */
private suspend fun updateProfileLocation(context: Context, directory: CareDirectory, busy: MutableState<Boolean>, message: MutableState<String>) {
    busy.value = true
    try {
        // A failure to get a position throws here and ends in the message below, with nothing
        // saved.
        val here = SharedLocationService.current(context)
        val region = directory.regionFor(here.township)
        // Saved as the home location with source "gps" and the region the directory gives for the
        // township.
        LocationRepository(context).save(SavedLocation(here.lat, here.lng, here.township, here.city, here.address, "gps", region))
        // The profile's township and region are flagged dirty, and trigger then queues the
        // background sync rather than syncing inline.
        MembershipStore.local(context).edit().putString("location", here.township).putString("region", region)
            .putBoolean("membershipDirty", true).apply()
        message.value = "Current location updated."
        MemberSyncManager.trigger(context)
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (error: Exception) {
        message.value = error.message.orEmpty()
    } finally {
        // The button is enabled again on every path, including failure and cancellation.
        busy.value = false
    }
}

/** The photo: taken or picked, cropped square, saved on the device and sent to the account; and the account connection. */
@Composable
private fun PhotoPanel(name: String, phone: String, member: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { MembershipStore.backend(context) }
    val busy = remember { mutableStateOf(false) }
    // Reset to the session's member whenever member changes. photoAccountConnect and
    // saveAccountPhoto receive it and can set it themselves.
    val photoMember = remember(member) { mutableStateOf(member) }
    // Keys the avatar below, so raising it builds a fresh ProfileAvatar.
    val photoRevision = remember { mutableIntStateOf(0) }
    val photoSource = remember { mutableStateOf<Bitmap?>(null) }
    val message = remember { mutableStateOf("") }
    val serverAddress = remember { mutableStateOf(ServerConfig.url(context)) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // A cancelled capture returns null, which keeps any earlier picture in the preview.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { photoSource.value = it ?: photoSource.value }
    // The app declares the camera permission, so the camera opens only once it is granted.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) camera.launch(null) else message.value = "Camera permission is required. You can choose a photo from the gallery instead."
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { photoSource.value = runCatching { context.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }.getOrNull() }
    }
    // action is "register" or "login"; every state holder is passed so the connect can update the
    // fields, the member and the message.
    fun connect(action: String) = scope.launch {
        photoAccountConnect(context, action, name, phone, busy, serverAddress, username, password, photoMember, photoRevision, message)
    }
    SectionCard("Profile Photo", icon = Icons.Outlined.PhotoCamera) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            key(photoRevision.intValue) { ProfileAvatar(name, Modifier.size(72.dp)) }
            if (photoMember.value.isNotBlank()) ProfilePhotoComposables.connectedLabel()
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) camera.launch(null)
                else permission.launch(Manifest.permission.CAMERA)
            }, content = ProfilePhotoComposables.cameraLabel)
            OutlinedButton({ gallery.launch("image/*") }, content = ProfilePhotoComposables.galleryLabel)
        }
        photoSource.value?.let { source ->
            val crop = remember(source) { squareCrop(source) }
            ProfilePhotoComposables.cropPreviewLabel()
            Image(crop.asImageBitmap(), "Photo preview", Modifier.size(160.dp).clip(CircleShape))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton({ photoSource.value = null }, content = ProfilePhotoComposables.cancelLabel)
                // Disabled while busy, so a save cannot be launched twice.
                Button(
                    { scope.launch { saveAccountPhoto(prefs, busy, crop, context, photoMember, photoRevision, photoSource, message) } },
                    enabled = !busy.value,
                    content = ProfilePhotoComposables.savePhotoLabel,
                )
            }
        }
        ProfilePhotoComposables.sharedNoteText()
        // The connection fields show only while no member is connected to the photo.
        if (photoMember.value.isBlank()) {
            ProfilePhotoComposables.serverAddressLabel()
            UiText(serverAddress.value, color = Brand.muted, translate = false)
            // Input is capped as typed: 80 characters for the username, 128 for the password.
            AppTextField(username.value, { username.value = it.take(80) }, Modifier.fillMaxWidth(), label = { UiText("Username") }, singleLine = true)
            AppTextField(
                password.value, { password.value = it.take(128) }, Modifier.fillMaxWidth(),
                label = ProfilePhotoComposables.passwordLabel, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            // The username is trimmed before its 3-character check; the password length counts
            // spaces.
            val ready = !busy.value && username.value.trim().length >= 3 && password.value.length >= 6
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ connect("register") }, enabled = ready, content = ProfilePhotoComposables.createAccountLabel)
                OutlinedButton({ connect("login") }, enabled = ready, content = ProfilePhotoComposables.signInLabel)
            }
        }
        if (message.value.isNotBlank()) UiText(message.value)
    }
}

/** The largest centred square of the picture, at most 512 pixels a side. */
private fun squareCrop(source: Bitmap): Bitmap {
    // The square's side is the shorter edge.
    val side = minOf(source.width, source.height)
    // Example: 1200×800 gives side 800 at x (1200 − 800) / 2 = 200, y 0.
    val square = Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
    // A square of 512 or less keeps its size (400×300 gives 300×300); larger ones, such as that
    // 800, are scaled to 512×512.
    return if (side <= 512) square else Bitmap.createScaledBitmap(square, 512, 512, true)
}
