/*
 * Drives booking and appointment history from one composable whose state lives in remembered
 * MutableState holders, which the top-level suspend functions update in place. Each backend
 * request goes through call, which turns any failure except cancellation into an
 * IllegalStateException carrying text for the member. loadBookings fetches the bookings, saves
 * them to MyRequestsOfflineStore and, when booking is possible, also fetches the sessions and
 * specialties. On failure it falls back to the saved list. The screen starts a load when it first
 * appears and on Refresh, and DoctorPhoto fills in each session's picture on its own.
 */
package com.example.onehealth.facilities

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.EditCalendar
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.LocalLanguage
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.network.ServerConfig
import com.example.onehealth.core.network.userText
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.requests.MyRequestsOfflineStore
import com.example.onehealth.ui.CareButton
import com.example.onehealth.ui.Detail
import com.example.onehealth.ui.Entry
import com.example.onehealth.ui.SectionCard
import com.example.onehealth.ui.Selection
import com.example.onehealth.ui.StatusPill
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Hospital and clinic booking: choose a specialty, a doctor's session and book it for a patient
// (the landing's "Book" card), and the member's appointments with their cancellation; with
// historyOnly it is "My Appointments". Its actions are confirmBooking, cancelBooking and loadBookings.

/** Doctor photos already loaded, by session id. */
object HospitalPhotoCache {
    /**
     * Keyed by session id and held for the life of the process, so a photo is reused whenever a
     * session with the same id is shown again.
     */
    val bitmaps: MutableMap<String, Bitmap> = mutableMapOf()
}

/** One backend call of the booking and laboratory screens; a failure comes back as its text for the member. */
internal suspend fun call(
    request: suspend (String, JSONObject?) -> JSONObject,
    context: Context,
    language: String,
    path: String,
    body: JSONObject?,
): JSONObject = try {
    // The request lambda gets the path and optional body; a null body is passed through unchanged.
    request(path, body)
} catch (e: CancellationException) {
    // Cancellation is rethrown so that leaving the screen stops the coroutine instead of being
    // shown as an error message.
    throw e
} catch (e: Exception) {
    // The original exception stays attached as the cause; only its userText becomes the message
    // that loadBookings copies into error.
    throw IllegalStateException(e.userText(), e)
}

/**
 * Loads the member's bookings (kept in the offline store, which answers when the server can't) and,
 * unless only the history is shown, the open sessions and the specialties.
 */
internal suspend fun loadBookings(
    requestStore: MyRequestsOfflineStore,
    historyOnly: Boolean,
    busy: MutableState<Boolean>,
    bookings: MutableState<List<JSONObject>>,
    mine: MutableState<Boolean>,
    request: suspend (String, JSONObject?) -> JSONObject,
    context: Context,
    language: String,
    sessions: MutableState<List<JSONObject>>,
    departmentMaster: MutableState<List<JSONObject>>,
    offlineHistory: MutableState<Boolean>,
    selected: MutableState<JSONObject?>,
    confirmed: MutableState<JSONObject?>,
    error: MutableState<String>,
) {
    // busy stays true for the whole load, including the sessions request, and the finally block
    // always clears it.
    busy.value = true
    error.value = ""
    try {
        // A response without an items array throws here and takes the offline fallback path.
        val items = call(request, context, language, "/api/device/hospital/bookings", null).getJSONArray("items")
        // Saved before the state is updated, so a later failed load can show this same list.
        requestStore.saveList(HOSPITAL_BOOKINGS, items)
        bookings.value = items.objects()
        offlineHistory.value = false
        // In history mode the list tab is forced on, whatever the state was before.
        if (historyOnly) mine.value = true
        // Replaces the confirmed card with the server's fresh copy of the same id, for example
        // with its new status. If that id is no longer listed, the old object is kept.
        confirmed.value = confirmed.value?.let { old -> bookings.value.firstOrNull { it.optString("id") == old.optString("id") } ?: old }
        if (!historyOnly) {
            val open = call(request, context, language, "/api/device/hospital/sessions", null)
            sessions.value = open.getJSONArray("items").objects()
            departmentMaster.value = open.getJSONArray("departments").objects()
            // Unlike confirmed, a selected session that is no longer open becomes null, with no
            // fallback. If session "s1" vanished from the list, selected is cleared.
            selected.value = selected.value?.let { old -> sessions.value.firstOrNull { it.optString("id") == old.optString("id") } }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Only an empty saved list leaves the bookings already on screen untouched; otherwise the
        // saved copy replaces them and the offline notice is shown.
        val saved = requestStore.list(HOSPITAL_BOOKINGS)
        if (saved.length() > 0) {
            bookings.value = saved.objects()
            offlineHistory.value = true
        }
        // The error is set even when saved bookings were shown, so both the message and the
        // offline notice appear.
        error.value = e.message.orEmpty()
    } finally {
        busy.value = false
    }
}

/**
 * Store key shared by the save and the fallback read above.
 */
private const val HOSPITAL_BOOKINGS = "hospitalBookings"

/**
 * Entries that are not JSON objects are skipped, so [ {..}, 5, null ] gives a one-item list, and
 * an empty array gives an empty list.
 */
internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

@Composable
fun HospitalBookingScreen(historyOnly: Boolean = false, onBack: () -> Unit = {}) {
    val context = LocalContext.current
    val language = LocalLanguage.current
    val scope = rememberCoroutineScope()
    // Remembered so recomposition doesn't rebuild the repository and stores on every frame.
    val repository = remember { ServiceRepository(context) }
    val requestStore = remember { MyRequestsOfflineStore(context) }
    // Remembered so every launched load uses the same lambda, bound to this screen's repository.
    val request: suspend (String, JSONObject?) -> JSONObject = remember { { path, body -> repository.call(path, body) } }
    val busy = remember { mutableStateOf(false) }
    val bookings = remember { mutableStateOf(listOf<JSONObject>()) }
    // Starts on the list tab in history mode and on the booking tab otherwise.
    val mine = remember { mutableStateOf(historyOnly) }
    val sessions = remember { mutableStateOf(listOf<JSONObject>()) }
    val departmentMaster = remember { mutableStateOf(listOf<JSONObject>()) }
    val offlineHistory = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val confirmed = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf("") }
    val form = remember { mutableStateOf(false) }
    val showQr = remember { mutableStateOf(false) }
    val patient = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    // A fresh id is drawn each time a session is tapped and is handed to confirmBooking with the
    // form.
    val requestId = remember { mutableStateOf(UUID.randomUUID().toString()) }
    val department = remember { mutableStateOf("") }

    // Launches one of two loaders in the screen's scope: the retry path for Refresh, the open path
    // for the first load.
    fun reload(onRetry: Boolean) = scope.launch {
        if (onRetry) loadBookingsOnRetry(requestStore, historyOnly, busy, bookings, mine, request, context, language, sessions, departmentMaster, offlineHistory, selected, confirmed, error)
        else loadBookingsOnOpen(requestStore, historyOnly, busy, bookings, mine, request, context, language, sessions, departmentMaster, offlineHistory, selected, confirmed, error)
    }
    // Keyed on Unit, so it runs once when the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) { reload(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { UiIcon(Icons.Outlined.ArrowBack, "Back") }
            // The title follows the tab currently selected, not the historyOnly flag.
            UiText(if (mine.value) "My Appointments" else "Book Hospital / Clinic", color = Brand.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // The tab row is hidden in history mode; the button for the tab already shown is disabled.
        if (!historyOnly) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({ mine.value = false }, enabled = mine.value) { UiText("Book") }
            OutlinedButton({ mine.value = true }, enabled = !mine.value) { UiText("My Appointments") }
        }
        if (error.value.isNotBlank()) UiText(error.value, color = Brand.red)
        if (offlineHistory.value) UiText("Saved appointments shown; they may be out of date.", color = Brand.muted)
        // Disabled while any load, booking or cancellation has busy set.
        OutlinedButton({ reload(true) }, enabled = !busy.value) { UiText("Refresh") }
        confirmed.value?.let { booking ->
            SectionCard("Booking confirmed", booking.optString("hospital"), Icons.Outlined.EventAvailable) {
                BookingDetails(booking)
                OutlinedButton({ showQr.value = !showQr.value }) { UiText(if (showQr.value) "Hide booking QR" else "Show booking QR") }
                // The booking code is shown untranslated and large, only while the toggle is on.
                if (showQr.value) UiText(booking.optString("code"), color = Brand.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold, translate = false)
            }
        }
        if (mine.value) {
            // Hidden while busy so the empty notice doesn't appear during a load.
            if (bookings.value.isEmpty() && !busy.value) UiText("No appointments yet.", color = Brand.muted)
            bookings.value.forEach { booking ->
                SectionCard(booking.optString("doctor"), booking.optString("hospital"), Icons.Outlined.EventAvailable) {
                    // Only the exact status "Cancelled" is red; every other status, including an
                    // empty one, is teal.
                    StatusPill(booking.optString("status"), if (booking.optString("status") == "Cancelled") Brand.red else Brand.teal)
                    BookingDetails(booking)
                    // Cancelling is offered only for the exact status "Booked".
                    if (booking.optString("status") == "Booked") CareButton("Cancel appointment", Brand.red, !busy.value) {
                        scope.launch {
                            cancelBooking(booking, busy, request, context, language, requestStore, historyOnly, bookings, mine, sessions, departmentMaster, offlineHistory, selected, confirmed, error)
                        }
                    }
                }
            }
        } else {
            val names = departmentMaster.value.map { it.optString("name") }
            // Changing the specialty clears the selected session and closes the form, so no
            // session from another specialty stays chosen.
            Selection("Specialty", department.value, names, onSelect = { department.value = it; selected.value = null; form.value = false })
            // A blank specialty shows all sessions. Tapping one selects it, opens the form and
            // draws a new request id. The card is enabled only when optInt("slots") is above zero,
            // so a session with no slots field counts as 0 and cannot be tapped.
            sessions.value.filter { department.value.isBlank() || it.optString("department") == department.value }.forEach { session ->
                Surface(
                    { selected.value = session; form.value = true; requestId.value = UUID.randomUUID().toString() },
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = if (selected.value?.optString("id") == session.optString("id")) Brand.teal.copy(.1f) else Brand.background,
                    enabled = session.optInt("slots") > 0,
                ) {
                    Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        DoctorPhoto(session)
                        Column(Modifier.weight(1f)) {
                            UiText(session.optString("doctor"), color = Brand.ink, fontWeight = FontWeight.Bold, translate = false)
                            // Hospital and specialty come from the server and are shown
                            // untranslated.
                            UiText("${session.optString("hospital")} · ${session.optString("department")}", color = Brand.muted, translate = false)
                            UiText("${session.optString("date")} ${session.optString("time")} · ${session.optInt("slots")} slots left", color = Brand.ink, translate = false)
                        }
                    }
                }
            }
            // Copied to a local val so the null check below can smart-cast it.
            val session = selected.value
            // The form needs both a tapped session and the open flag; changing the specialty
            // clears both.
            if (form.value && session != null) SectionCard("Patient", session.optString("doctor"), Icons.Outlined.EditCalendar) {
                Entry("Patient name", patient.value, { patient.value = it })
                Entry("Phone", phone.value, { phone.value = it })
                CareButton("Confirm booking", enabled = !busy.value) {
                    scope.launch {
                        // Passes the form's state holders so confirmBooking can read patient and
                        // phone and update the confirmed card, the selection and the lists.
                        confirmBooking(session, busy, patient, phone, requestId, request, context, language, confirmed, selected, form, showQr, requestStore, historyOnly, bookings, mine, sessions, departmentMaster, offlineHistory, error)
                    }
                }
            }
        }
    }
}

@Composable
private fun BookingDetails(booking: JSONObject) {
    Detail("Department", booking.optString("department"))
    Detail("Date and time", "${booking.optString("date")} ${booking.optString("time")}")
    Detail("Patient", booking.optString("patient"))
    // The cancellation line is shown only when the booking carries a non-blank reason.
    if (booking.optString("cancelReason").isNotBlank()) Detail("Cancellation reason", booking.optString("cancelReason"))
}

// The doctor's photo from the session's photo path, loaded once and kept in HospitalPhotoCache.
@Composable
private fun DoctorPhoto(session: JSONObject) {
    val context = LocalContext.current
    val key = session.optString("id")
    // Starts from the cached bitmap for this id and restarts when the session id changes.
    val photo by produceState(HospitalPhotoCache.bitmaps[key], key) {
        val path = session.optString("photo")
        // An absent token is passed as an empty string.
        val token = SecureBackendPreferences.get(context).getString("token", "").orEmpty()
        // Fetches only on a cache miss and when the session has a photo path; otherwise the cached
        // bitmap or null is kept.
        if (value == null && path.isNotBlank()) value = loadProfileBitmap(ServerConfig.url(context), path, token, key)
    }
    // Nothing is drawn until a bitmap is available; the doctor's name is the image description.
    photo?.let { Image(it.asImageBitmap(), session.optString("doctor"), Modifier.size(48.dp)) }
}
