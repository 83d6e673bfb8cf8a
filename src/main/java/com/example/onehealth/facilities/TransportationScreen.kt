/*
 * Builds the patient transport screen in Jetpack Compose: a request form on one tab and the
 * member's trips on the other. TransportationScreenState keeps one Compose state holder per form
 * field. The extension properties give the screen short names for those holders, while the section
 * composables receive the raw MutableState holders and write to them directly. A draft handed in
 * is copied into the holders once, and payload builds the request JSON from them after rejecting
 * incomplete forms. refresh shows trips from the offline store and then from the server, polled
 * every 15 seconds; trips and providers are kept as JSON array text and parsed again on each
 * composition.
 */
package com.example.onehealth.facilities

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Air
import androidx.compose.material.icons.outlined.AirportShuttle
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.core.i18n.LocalLanguage
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.location.CareLocation
import com.example.onehealth.requests.MyRequestsOfflineStore
import com.example.onehealth.requests.RequestQueuePanel
import com.example.onehealth.ui.AppTextField
import com.example.onehealth.ui.LocalDarkTheme
import com.example.onehealth.ui.Selection
import com.example.onehealth.ui.localDarkTheme
import java.net.URLEncoder
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Base accent colour. TransportCard, TransportAction and TransportToggle swap in a lighter teal
 * under the dark theme, while text fields, tab chips and the location panel always use this value.
 */
private val TransportTeal = Color(0xFF128C79)

/**
 * Only when LocalLanguage is "my" is the English text looked up in transportMyanmar. A missing
 * key, or any other language, returns the English text unchanged, so the English strings serve as
 * the lookup keys.
 */
@Composable private fun transportLabel(text:String):String=if(LocalLanguage.current=="my") transportMyanmar[text]?:text else text
/**
 * Works in two stages. In English a known status becomes a friendlier phrase, so "Arrived at
 * Scene" becomes "At pickup", and an unknown status passes through as it is. In Myanmar, statuses
 * that have their own wording in the second map take it first. Others go to the English phrase and
 * then through transportLabel, so "Transporting" is looked up as "Patient onboard".
 */
@Composable fun transportStatusLabel(status:String):String{val e=mapOf("On the Way" to "En route to pickup","Arrived" to "At pickup","Arrived at Scene" to "At pickup","Transporting" to "Patient onboard","Hospital Arrival" to "At destination","Hospital Arrival/Handover" to "At destination");val m=mapOf("Submitted" to "\u1010\u1004\u103a\u101e\u103d\u1004\u103a\u1038\u1015\u103c\u102e\u1038","Searching" to "Emergency Team \u101b\u103e\u102c\u1014\u1031\u101e\u100a\u103a","Offered" to "Emergency Team \u1019\u103b\u102c\u1038\u1011\u1036 \u1015\u102d\u102f\u1037\u1011\u102c\u1038\u101e\u100a\u103a","No Responder" to "\u101c\u1000\u103a\u1001\u1036\u1019\u100a\u1037\u103a\u1021\u1016\u103d\u1032\u1037 \u1019\u101b\u103e\u102d\u101e\u1031\u1038\u1015\u102b","Reassigned" to "\u1021\u1016\u103d\u1032\u1037\u1021\u101e\u1005\u103a \u101b\u103e\u102c\u1014\u1031\u101e\u100a\u103a");return if(LocalLanguage.current=="my")m[status]?:transportLabel(e[status]?:status)else e[status]?:status}
/**
 * Translates the English label through transportLabel before handing it to UiText, so callers
 * always pass the English text.
 */
@Composable fun TransportText(text:String,modifier:Modifier=Modifier)=UiText(transportLabel(text),modifier)
// The selection reports the translated text; map it back to the original option by position.
@Composable private fun TransportChoice(label:String,value:String,options:List<String>,enabled:Boolean,onSelect:(String)->Unit){val translated=options.map{transportLabel(it)};Selection(transportLabel(label),transportLabel(value),translated,{selected->val index=translated.indexOf(selected);if(index>=0)onSelect(options[index])},enabled=enabled)}
/**
 * Input over max characters is cut rather than refused: with max 40, a pasted 45-character phone
 * number keeps its first 40 characters. Multiline fields grow from 2 to 4 lines, and the others
 * stay on one line. The container takes a faint teal tint while focused.
 */
@Composable private fun TransportField(label:String,value:String,enabled:Boolean,max:Int=300,multiline:Boolean=false,onChange:(String)->Unit)=AppTextField(value,{onChange(it.take(max))},Modifier.fillMaxWidth(),enabled=enabled,singleLine=!multiline,minLines=if(multiline)2 else 1,maxLines=if(multiline)4 else 1,label={TransportText(label)},colors=OutlinedTextFieldDefaults.colors(focusedBorderColor=TransportTeal,unfocusedBorderColor=MaterialTheme.colorScheme.outlineVariant,focusedContainerColor=TransportTeal.copy(alpha=0.035f).compositeOver(MaterialTheme.colorScheme.surface),unfocusedContainerColor=MaterialTheme.colorScheme.surfaceVariant.copy(alpha=0.22f).compositeOver(MaterialTheme.colorScheme.surface)),shape=RoundedCornerShape(15.dp))

/**
 * Returns Unit and touches no state; otherEmptyAction below does the same.
 */
internal fun emptyAction() = Unit

internal fun otherEmptyAction() = Unit

// Opens on the trips tab when a request id was handed in.
internal fun tabStateFor(initialRequestId: String) = mutableStateOf(
    if (initialRequestId.isNotBlank()) "trips" else "request",
)

/**
 * These extension properties read and write the holder of the same name in
 * TransportationScreenState, so the screen can write state.tab = "trips" instead of
 * state.tabState.value = "trips". The tab values compared in this code are "request" and "trips".
 */
internal var TransportationScreenState.tab: String
    get() = tabState.value
    set(value) {
        tabState.value = value
    }

/**
 * While true, the form becomes read-only and most actions are disabled, including both buttons of
 * the cancel dialog. The launched actions receive busyState itself.
 */
internal var TransportationScreenState.busy: Boolean
    get() = busyState.value
    set(value) {
        busyState.value = value
    }

/**
 * Any non-blank text shows a message card near the bottom of the screen. The dial and map helpers
 * write their failure text here.
 */
internal var TransportationScreenState.message: String
    get() = messageState.value
    set(value) {
        messageState.value = value
    }

/**
 * The current pickup coordinates, or null before a location is chosen; payload refuses to build a
 * request while it is null.
 */
internal var TransportationScreenState.position: CareLocation?
    get() = positionState.value
    /**
     * The setter is private to this file, where the draft loader uses it. LocationPanelSection
     * writes positionState directly instead.
     */
    private set(value) {
        positionState.value = value
    }

/**
 * Starts empty; payload rejects a blank patient name.
 */
internal fun initialPatientState() = mutableStateOf("")

private var TransportationScreenState.patient: String
    get() = patientState.value
    set(value) {
        patientState.value = value
    }

/**
 * Starts empty; payload accepts only 5 to 40 characters of digits, spaces and + ( ) -.
 */
internal fun initialPhoneState() = mutableStateOf("")

private var TransportationScreenState.phone: String
    get() = phoneState.value
    set(value) {
        phoneState.value = value
    }

/**
 * The default must be one of the options listed in TransportStep1, which are matched by exact
 * English text. "Hospital transfer" also shows the acceptance toggle in TransportStep2.
 */
internal fun initialPurposeState() = mutableStateOf("Hospital transfer")

private var TransportationScreenState.purpose: String
    get() = purposeState.value
    set(value) {
        purposeState.value = value
    }

/**
 * "Scheduled" makes the pickup time picker appear, and payload then needs a time within the next
 * year; "Urgent" sends no time.
 */
internal fun initialPriorityState() = mutableStateOf("Scheduled")

private var TransportationScreenState.priority: String
    get() = priorityState.value
    set(value) {
        priorityState.value = value
    }

/**
 * Starts empty. A chosen location fills it only while it is still blank.
 */
internal fun initialPickupState() = mutableStateOf("")

private var TransportationScreenState.pickup: String
    get() = pickupState.value
    set(value) {
        pickupState.value = value
    }

/**
 * Starts empty; payload rejects a blank destination.
 */
internal fun initialDestinationState() = mutableStateOf("")

private var TransportationScreenState.destination: String
    get() = destinationState.value
    set(value) {
        destinationState.value = value
    }

/**
 * 0 means no pickup time has been chosen. The picker opens at the stored time only when the value
 * is above 0, and payload rejects 0 for a scheduled trip.
 */
internal fun initialScheduledAtState() = mutableStateOf(0L)

private var TransportationScreenState.scheduledAt: Long
    get() = scheduledAtState.value
    set(value) {
        scheduledAtState.value = value
    }

/**
 * Default mobility; it must match one of the TransportStep2 options by exact text.
 */
internal fun initialMobilityState() = mutableStateOf("Stretcher")

private var TransportationScreenState.mobility: String
    get() = mobilityState.value
    set(value) {
        mobilityState.value = value
    }

/**
 * Default transport level; it must match one of the three TransportStep2 options by exact text.
 */
internal fun initialLevelState() = mutableStateOf("Basic life support ambulance")

private var TransportationScreenState.level: String
    get() = levelState.value
    set(value) {
        levelState.value = value
    }

/**
 * Oxygen is off by default and is sent as a boolean in the transport object.
 */
internal fun initialOxygenState() = mutableStateOf(false)

private var TransportationScreenState.oxygen: Boolean
    get() = oxygenState.value
    set(value) {
        oxygenState.value = value
    }

/**
 * No clinical escort by default; the value is sent as clinicalEscort.
 */
internal fun initialEscortState() = mutableStateOf(false)

private var TransportationScreenState.escort: Boolean
    get() = escortState.value
    set(value) {
        escortState.value = value
    }

/**
 * An optional receiving contact, capped at 200 characters by its field.
 */
internal fun initialReceiverState() = mutableStateOf("")

private var TransportationScreenState.receiver: String
    get() = receiverState.value
    set(value) {
        receiverState.value = value
    }

/**
 * Starts false. The toggle for it appears only for hospital transfers.
 */
internal fun initialAcceptedState() = mutableStateOf(false)

private var TransportationScreenState.accepted: Boolean
    get() = acceptedState.value
    set(value) {
        acceptedState.value = value
    }

/**
 * Optional notes. When they are blank, payload sends the purpose as the description instead.
 */
internal fun initialNotesState() = mutableStateOf("")

private var TransportationScreenState.notes: String
    get() = notesState.value
    set(value) {
        notesState.value = value
    }

/**
 * The providers found near the pickup, as JSON array text that starts as "[]". It is reset to "[]"
 * whenever a new location is chosen.
 */
internal var TransportationScreenState.branches: String
    get() = branchesState.value
    set(value) {
        branchesState.value = value
    }

/**
 * The id of the chosen provider, or "" for none. The provider buttons and the nearest toggle keep
 * branch and nearest from both being set.
 */
internal fun initialBranchState() = mutableStateOf("")

private var TransportationScreenState.branch: String
    get() = branchState.value
    set(value) {
        branchState.value = value
    }

/**
 * True asks for the nearest verified provider instead of a named one. payload accepts either this
 * or a chosen branch.
 */
internal fun initialNearestState() = mutableStateOf(false)

private var TransportationScreenState.nearest: Boolean
    get() = nearestState.value
    set(value) {
        nearestState.value = value
    }

/**
 * Once true, the request tab shows only the "Plan another trip" card until New trip resets it.
 */
internal var TransportationScreenState.submitted: Boolean
    get() = submittedState.value
    set(value) {
        submittedState.value = value
    }

/**
 * Each new state instance gets a fresh random UUID. A loaded draft may replace it with its own id,
 * and New trip replaces it again.
 */
internal fun initialClientIdState() = mutableStateOf(UUID.randomUUID().toString())

internal var TransportationScreenState.clientId: String
    get() = clientIdState.value
    set(value) {
        clientIdState.value = value
    }

/**
 * JSON text of a request waiting to be resent, or "" when nothing waits. While it is non-blank,
 * payload returns it unchanged and the form stays read-only.
 */
internal fun initialPendingState() = mutableStateOf("")

internal var TransportationScreenState.pending: String
    get() = pendingState.value
    set(value) {
        pendingState.value = value
    }

/**
 * Starts false, so the form is shown first.
 */
internal fun initialSubmittedState() = mutableStateOf(false)

// A draft passed in fixes the pickup location.
internal fun initialDraftLocationLockedState(
    initialDraft: String,
) = mutableStateOf(
    initialDraft.isNotBlank(),
)

/**
 * While true, the screen shows the saved pickup address and coordinates in place of the location
 * panel.
 */
private var TransportationScreenState.draftLocationLocked: Boolean
    get() = draftLocationLockedState.value
    set(value) {
        draftLocationLockedState.value = value
    }

/**
 * The trips as JSON array text. Both refresh and the trips tab parse this text.
 */
internal var TransportationScreenState.trips: String
    get() = tripsState.value
    /**
     * Private to this file. refresh writes the holder directly, so this setter is not its path.
     */
    private set(value) {
        tripsState.value = value
    }

/**
 * While true, the trips tab shows the offline note and hides the ETA, and cancel buttons are
 * disabled.
 */
internal var TransportationScreenState.offline: Boolean
    get() = offlineState.value
    set(value) {
        offlineState.value = value
    }

/**
 * The id of the trip the user asked to cancel. A non-blank value opens the confirmation dialog,
 * and "" closes it.
 */
internal var TransportationScreenState.cancelId: String
    get() = cancelIdState.value
    set(value) {
        cancelIdState.value = value
    }

/**
 * Draws the two tab chips. Both chips call onShowAllTrips before switching the tab, even when
 * their tab is already selected.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.TabFilterChips(
    tab: String, onTab: (String) -> Unit, onShowAllTrips: () -> Unit,
) {
    // Selected when the tab is "request". The 44 dp minimum height keeps the chip tall enough to
    // tap comfortably.
    FilterChip(
        tab == "request",
        {
            onShowAllTrips()
            onTab("request")
        },
        label = ComposableSingletonsTransportationScreen.requestTripTabLabel,
        modifier = Modifier.defaultMinSize(minHeight = androidx.compose.ui.unit.Dp(44f)),
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = TransportTeal.copy(alpha = 0.12f)
                .compositeOver(MaterialTheme.colorScheme.surface),
            selectedLabelColor = TransportTeal,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = tab == "request",
            borderColor = MaterialTheme.colorScheme.outlineVariant,
            selectedBorderColor = TransportTeal.copy(alpha = 0.32f),
        ),
    )
    // Selected when the tab is "trips"; styled the same way as the request chip.
    FilterChip(
        tab == "trips",
        {
            onShowAllTrips()
            onTab("trips")
        },
        label = ComposableSingletonsTransportationScreen.myTripsTabLabel,
        modifier = Modifier.defaultMinSize(minHeight = androidx.compose.ui.unit.Dp(44f)),
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = TransportTeal.copy(alpha = 0.12f)
                .compositeOver(MaterialTheme.colorScheme.surface),
            selectedLabelColor = TransportTeal,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = tab == "trips",
            borderColor = MaterialTheme.colorScheme.outlineVariant,
            selectedBorderColor = TransportTeal.copy(alpha = 0.32f),
        ),
    )
}

/**
 * Shown in place of the form after a submission. It resets only the holders passed in, so patient,
 * phone, addresses, position and care choices stay filled for the next trip.
 */
@Composable
private fun ColumnScope.PlanAnotherTripSection(
    submitted: MutableState<Boolean>,
    draftLocationLocked: MutableState<Boolean>,
    pending: MutableState<String>,
    clientId: MutableState<String>,
    branch: MutableState<String>,
    notes: MutableState<String>,
    scheduledAt: MutableState<Long>,
) {
    TransportText("Plan another trip")
    // Starts a fresh draft under a new client id.
    TransportAction({
        submitted.value = false
        draftLocationLocked.value = false
        pending.value = ""
        // A new clientId means the next request is not sent under the previous request's id.
        clientId.value = UUID.randomUUID().toString()
        branch.value = ""
        notes.value = ""
        // Clearing the time forces a fresh pick before a scheduled trip passes payload's check.
        scheduledAt.value = 0L
    }) {
        TransportText("New trip")
    }
}

/**
 * Shown while a draft's location is locked. It displays the saved pickup text and raw coordinates
 * untranslated, with an empty line when there is no position.
 */
@Composable
private fun ColumnScope.NearestBranchSection(
    pickup: String,
    position: CareLocation?,
    draftLocationLocked: MutableState<Boolean>,
    branch: MutableState<String>,
    nearest: MutableState<Boolean>,
) {
    UiText(pickup, translate = false)
    UiText(position?.let { "${it.lat}, ${it.lng}" } ?: "", translate = false)
    // Unlocks the location so it can be chosen again.
    TransportAction({
        // Unlocking brings the location panel back. Clearing both branch and nearest means payload
        // refuses the form until a provider choice is made again.
        draftLocationLocked.value = false
        branch.value = ""
        nearest.value = false
    }) {
        TransportText("Manual entry")
    }
}

/**
 * Feeds SharedLocationPanel the button colours and the callback that runs when a location is
 * picked.
 */
@Composable
private fun LocationPanelSection(
    locationScheme: ColorScheme,
    locationAccent: Color,
    pickup: MutableState<String>,
    branch: MutableState<String>,
    position: MutableState<CareLocation?>,
    branches: MutableState<String>,
) {
    val colors = ButtonDefaults.buttonColors(
        containerColor = TransportTeal.copy(alpha = 0.12f).compositeOver(locationScheme.surface),
        contentColor = locationAccent,
    )
    // A new location fills an empty pickup and drops the branches found for the old one.
    val onLocationChosen = remember(pickup, branch) {
        { loc: CareLocation ->
            position.value = loc
            // Only a blank pickup is filled from the location's address, so an address the user
            // typed, such as "Gate 2", is kept.
            if (pickup.value.isBlank()) {
                pickup.value = loc.address
            }
            // The old provider list and choice belonged to the previous location, so both are
            // cleared. Providers must be searched again for the new point.
            branches.value = "[]"
            branch.value = ""
        }
    }
    SharedLocationPanel(colors, onLocationChosen)
}

/**
 * First form section: patient, contact, purpose, priority, an optional pickup time, and the
 * addresses. Every field honours editable.
 */
@Composable
private fun ColumnScope.TransportStep1(
    editable: Boolean,
    patientState: MutableState<String>,
    phoneState: MutableState<String>,
    purposeState: MutableState<String>,
    priorityState: MutableState<String>,
    scheduledAtState: MutableState<Long>,
    context: Context,
    pickupState: MutableState<String>,
    destinationState: MutableState<String>
) {
    TransportField("Patient name", patientState.value, editable, 120) { patientState.value = it }
    TransportField(
        label = "Contact phone",
        value = phoneState.value,
        enabled = editable,
        max = 40
    ) { phoneState.value = it }
    // The purpose is stored in English. Changing it to anything but "Hospital transfer" hides the
    // acceptance toggle in TransportStep2.
    TransportChoice(
        "Transport purpose",
        purposeState.value,
        listOf("Hospital transfer", "Clinic visit", "Discharge to home"),
        editable
    ) { purposeState.value = it }
    TransportChoice(
        "Priority",
        priorityState.value,
        listOf("Scheduled", "Urgent"),
        editable
    ) {
        priorityState.value = it
    }
    // The picker appears only for scheduled trips. Switching to Urgent hides it but keeps
    // scheduledAt, and payload then sends null for the time.
    if (priorityState.value == "Scheduled") {
        TransportAction(
            icon = Icons.Outlined.CalendarMonth,
            enabled = editable,
            onClick = {
                // Pick the date first, then the time of day.
                val calendar = Calendar.getInstance()
                if (scheduledAtState.value > 0L) calendar.timeInMillis = scheduledAtState.value
                DatePickerDialog(
                    context,
                    { _, year, month, day ->
                        calendar.set(year, month, day)
                        // Opened from inside the date callback, so the time is chosen after the
                        // date. It starts at the calendar's hour and minute, which are the saved
                        // time or now, in 24-hour mode.
                        TimePickerDialog(
                            context,
                            { _, hour, minute ->
                                calendar.set(Calendar.HOUR_OF_DAY, hour)
                                calendar.set(Calendar.MINUTE, minute)
                                // Seconds and milliseconds are zeroed so the stored value falls on
                                // the chosen minute; picking 14:30 stores 14:30:00.000 local time.
                                calendar.set(Calendar.SECOND, 0)
                                calendar.set(Calendar.MILLISECOND, 0)
                                // The date picker's minDate only blocks past days. An earlier hour
                                // on today's date still gets through here and is rejected later by
                                // payload's future-time check.
                                scheduledAtState.value = calendar.timeInMillis
                            },
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE),
                            true
                        ).show()
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
                ).apply { datePicker.minDate = System.currentTimeMillis() }.show()
            },
            content = ComposableSingletonsTransportationScreen.choosePickupDateTimeButtonContent,
        )
        // Shows the chosen time in the device locale's date-time format without translation, and
        // only once a time is set.
        if (scheduledAtState.value > 0L) {
            UiText(DateFormat.getDateTimeInstance().format(Date(scheduledAtState.value)), translate = false)
        }
    }
    TransportField(
        label = "Pickup address",
        value = pickupState.value,
        enabled = editable,
        max = 500,
        multiline = true
    ) { pickupState.value = it }
    TransportField(
        label = "Destination / receiving facility",
        value = destinationState.value,
        enabled = editable
    ) { destinationState.value = it }
    // Shown whatever the priority, below the address fields.
    TransportText("For immediate emergency response, use the Emergency module or a trusted emergency number.")
}

/**
 * Second form section: mobility, vehicle level, oxygen, escort, receiving contact, transfer
 * acceptance and notes. Every input honours editable.
 */
@Composable
private fun ColumnScope.TransportStep2(
    editable: Boolean,
    mobilityState: MutableState<String>,
    levelState: MutableState<String>,
    oxygenState: MutableState<Boolean>,
    escortState: MutableState<Boolean>,
    receiverState: MutableState<String>,
    acceptedState: MutableState<Boolean>,
    notesState: MutableState<String>,
    purposeState: MutableState<String>
) {
    TransportChoice(
        "Mobility assistance",
        mobilityState.value,
        listOf("Stretcher", "Wheelchair", "Walking with assistance"),
        editable
    ) { mobilityState.value = it }
    // Three levels are offered. The default in TransportationScreenState must be one of them for
    // the selection to show it.
    TransportChoice(
        "Transport level",
        levelState.value,
        listOf(
            "Patient transport vehicle",
            "Basic life support ambulance",
            "Advanced life support ambulance"
        ),
        editable
    ) { levelState.value = it }
    TransportToggle(
        "Oxygen requested",
        oxygenState.value,
        editable,
        Icons.Outlined.Air
    ) { oxygenState.value = it }
    TransportToggle(
        "Clinical escort requested",
        escortState.value,
        editable,
        Icons.Outlined.MedicalServices
    ) { escortState.value = it }
    TransportField(
        label = "Receiving contact (optional)",
        value = receiverState.value,
        enabled = editable,
        max = 200
    ) { receiverState.value = it }
    // Only hospital transfers show this toggle. A value set earlier stays in accepted after the
    // purpose changes.
    if (purposeState.value == "Hospital transfer") TransportToggle(
        "Receiving facility has accepted the transfer",
        acceptedState.value,
        editable,
        Icons.Outlined.Verified
    ) { acceptedState.value = it }
    // The longest field, at 1000 characters and up to 4 visible lines.
    TransportField(
        label = "Transfer notes / care instructions",
        value = notesState.value,
        enabled = editable,
        max = 1000,
        multiline = true
    ) { notesState.value = it }
    // A closing note that the chosen vehicle and care still need the provider's confirmation.
    TransportText("Requested vehicle and clinical care must be confirmed by the provider.")
}

// Label of the submit button: a pending request can be resent as is.
@Composable
private fun RowScope.TransportRequestLabel(
    pending: MutableState<String>,
) {
    // A blank pending shows the submit wording; otherwise the button offers to resend the stored
    // request.
    TransportText(
        if (pending.value.isBlank()) "Submit transport request"
        else "Retry same request"
    )
}

/**
 * Header content of the trips tab: a manual refresh button, an offline note, and an empty-list
 * message. TransportationScreen draws the trip cards themselves.
 */
@Composable
private fun ColumnScope.TransportTripsContent(
    scope: CoroutineScope,
    initialRequestId: String,
    requestStore: MyRequestsOfflineStore,
    repository: ServiceRepository,
    busy: MutableState<Boolean>,
    trips: MutableState<String>,
    offline: MutableState<Boolean>,
    message: MutableState<String>,
        ) {
    // The button is disabled while busy is true, so a manual refresh is not started while another
    // action runs.
    TransportAction(
        onClick =
            {
                scope.launch {
                    // The launched call receives busy, the request id, the store and the trips,
                    // offline and message holders.
                    refreshTripsOrReportError(
                        repository,
                        busy,
                        initialRequestId,
                        requestStore,
                        trips,
                        offline,
                        message
                    )
                }
            },
        enabled = !busy.value,
        icon = Icons.Outlined.Refresh,
        content = ComposableSingletonsTransportationScreen.refreshTripsButtonContent
    )
    // offline is set by refresh or by the polling loop when the server copy could not be used.
    if (offline.value) {
        TransportText("Offline: showing the last saved trip status.")
    }
    // The trips text is parsed on every composition; an empty array shows the empty-list text.
    if (JSONArray(trips.value).length() == 0) {
        TransportText("No transport trips yet.")
    }
}

/**
 * Draws one trip card. TransportationScreen passes the same trip object as detail and request, and
 * its "transport" object, possibly null, as transfer.
 */
@Composable
private fun ColumnScope.TransportTripContent(
    detail: JSONObject,
    transfer: JSONObject?,
    request: JSONObject,
    context: Context,
    status: String,
    message: MutableState<String>,
    offline: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    cancelId: MutableState<String>,
        ) {
    // The name is passed to UiText, which may translate it.
    UiText(detail.optString("patientName"))
    val destination = detail.optString("transferTo")
    // Without a transport object, the pickup part is empty and the line begins with the arrow.
    UiText(
        "${transfer?.optString("pickupAddress").orEmpty()} → $destination"
    )
    if (transfer != null) {
        TransportText(transfer.optString("purpose"))
        TransportText(transfer.optString("mobility"))
        // Urgent requests carry JSON null here, because payload writes NULL, so no time line
        // appears for them.
        if (!transfer.isNull("scheduledAt")) {
            UiText(
                DateFormat.getDateTimeInstance()
                    .format(Date(transfer.optLong("scheduledAt")))
            )
        }
    }
    // A missing array counts as empty, so no resource names are listed.
    val resources = request.optJSONArray("assignedResources") ?: JSONArray()
    for (index in 0 until resources.length()) {
        UiText(resources.getJSONObject(index).optString("name"))
    }
    val branch = request.optJSONObject("branchInfo")
    // The call button appears only when the trip has branch info with a non-blank phone.
    if (branch != null) {
        UiText(branch.optString("name"))
        val contactPhone = branch.optString("contactPhone")
        if (contactPhone.isNotBlank()) {
            TransportAction(
                icon = Icons.Outlined.Call,
                onClick = {
                        dialBranch(
                            context,
                            contactPhone,
                            message
                        )
                    },
                content = ComposableSingletonsTransportationScreen.callProviderButtonContent
            )
        }
    }
    // Opens the request's own lat and lng, which are the pickup coordinates that payload sends.
    TransportAction(
        icon = Icons.Outlined.Map,
        onClick = {
                openDestinationMap(context, request, message)
            },
        content = ComposableSingletonsTransportationScreen.viewPickupMapButtonContent
    )
    val teamPosition = request.optJSONObject("latestTeamPosition")
    // Both coordinates must be present and non-null, or the team location button and time are not
    // shown.
    if (
        teamPosition != null &&
            !teamPosition.isNull("lat") &&
            !teamPosition.isNull("lng")
    ) {
        val teamLatitude = teamPosition.optDouble("lat")
        val teamLongitude = teamPosition.optDouble("lng")
        TransportAction(
            icon = Icons.Outlined.MyLocation,
            onClick = {
                openTeamPositionMap(
                    context,
                    teamLatitude,
                    teamLongitude,
                    message
                )
            },
            content = ComposableSingletonsTransportationScreen.viewTeamLocationButtonContent
        )
        // Uses "updated" and falls back to "created"; when both are missing the result is 0 and no
        // time is shown.
        val observedAt = teamPosition.optLong(
            "updated",
            teamPosition.optLong("created")
        )
        if (observedAt > 0L) {
            UiText(
                DateFormat.getDateTimeInstance()
                    .format(Date(observedAt))
            )
        }
    }
    // The ETA appears only online, only for "Assigned" or "On the Way", and only when etaMinutes
    // is not null.
    if (
        !offline.value &&
        status in setOf("Assigned", "On the Way") &&
        !request.isNull("etaMinutes")
    ) {
        TransportText("Estimated pickup arrival (minutes)")
        UiText(request.optInt("etaMinutes").toString())
        TransportText("Estimate from last reported location")
    }
    TransportText("Status timeline")
    // Events are listed in array order. A missing array shows only the heading.
    val timeline = request.optJSONArray("timeline") ?: JSONArray()
    // Friendlier wording for some statuses; others are shown as they come.
    val labels = mapOf(
        "On the Way" to "En route to pickup",
        "Arrived at Scene" to "At pickup",
        "Transporting" to "Patient onboard",
        "Hospital Arrival/Handover" to "At destination",
        )
    for (index in 0 until timeline.length()) {
        val event = timeline.getJSONObject(index)
        // A status without a friendlier label is shown as sent.
        val label = labels[event.optString("status")]
            ?: event.optString("status")
        TransportText(label)
        // Each event line is the formatted creation time followed by the event's note.
        UiText(
            "${DateFormat.getDateTimeInstance()
                .format(Date(event.optLong("created")))} ${event.optString("note")}"
        )
    }
    // Cancelling is offered only for these early statuses. The button is disabled while busy or
    // offline, and pressing it stores the trip id in cancelId, which opens the dialog.
    if (status in setOf("Requested", "Accepted", "Submitted", "Searching", "Offered", "Assigned", "No Responder")) {
        TransportAction(
            enabled = !busy.value && !offline.value,
            icon = Icons.Outlined.Close,
            danger = true,
            onClick = {
                    cancelId.value = request.optString("id")
                },
            content = ComposableSingletonsTransportationScreen.cancelRequestButtonContent
        )
    }
}

/**
 * Keeps only digits and '+', so "+1 (23) 456-78" dials "+12345678".
 */
private fun dialBranch(
    context: Context,
    contactPhone: String,
    message: MutableState<String>,
) {
    try {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call
        // itself.
        context.startActivity(
            Intent(
                Intent.ACTION_DIAL,
                Uri.parse(
                    "tel:${contactPhone.filter { character -> character.isDigit() || character == '+' }}"
                )
            )
        )
    } catch (error: Exception) {
        // Any failure to start an activity, such as having no dialer, becomes a message on screen.
        message.value = "Calling is unavailable on this device."
    }
}

/**
 * Builds a geo: URI that uses the request's coordinates both as the map point and as the query.
 */
private fun openDestinationMap(
    context: Context,
    request: JSONObject,
    message: MutableState<String>,
) {
    try {
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(
                    "geo:${request.optDouble("lat")},${request.optDouble("lng")}?q=${request.optDouble("lat")},${request.optDouble("lng")}"
                )
            )
        )
    } catch (error: Exception) {
        // Shown when no activity can handle the geo: URI.
        message.value = "No map application is available."
    }
}

/**
 * Same as openDestinationMap, but for the team's last reported coordinates.
 */
private fun openTeamPositionMap(
    context: Context,
    teamLatitude: Double,
    teamLongitude: Double,
    message: MutableState<String>,
) {
    try {
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(
                    "geo:$teamLatitude,$teamLongitude?q=$teamLatitude,$teamLongitude"
                )
            )
        )
    } catch (error: Exception) {
        message.value = "No map application is available."
    }
}

/**
 * Returns the current message text as it is.
 */
private fun transportMessage(message: MutableState<String>): String =
    message.value

@Composable
private fun ColumnScope.TransportMessage(message: MutableState<String>) {
    // The text goes through TransportText, so a message whose English text has an entry in
    // transportMyanmar is translated and any other message is shown as it is.
    TransportText(transportMessage(message))
}

/**
 * Stores the request's id as cancelId, which opens the cancel dialog.
 */
private fun selectRequest(r: JSONObject, cancelId: MutableState<String>) {
    setCancelId(cancelId, r.optString("id"))
}

/**
 * The selection is cleared only when idle, so the dialog stays open while a cancellation runs.
 */
private fun clearCancelIfIdle(busy: MutableState<Boolean>, cancelId: MutableState<String>) {
    if (!busy.value) {
        setCancelId(cancelId, "")
    }
}

private fun setCancelId(cancelId: MutableState<String>, value: String) {
    cancelId.value = value
}

/**
 * A text button that clears cancelId, closing the dialog. It is disabled while busy.
 */
@Composable
private fun TransportCancelButton(
    cancelId: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    TextButton(
        onClick = { cancelId.value = "" },
        enabled = !busy.value,
    ) { TransportText("Selection") }
}

/**
 * A rounded card with a teal border; the heading icon and the body are drawn by transportCardBody.
 */
@Composable
private fun TransportCard(
    title: String,
    subtitle: String = "",
    icon: ImageVector = Icons.Outlined.Info,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val isDark = LocalDarkTheme.current
    val teal = if (isDark) Color(0xFF8ADBCB) else TransportTeal
    // Without an explicit icon, the heading icon is picked from the card title.
    val headingIcon = when {
        // Passing Icons.Outlined.Info explicitly is the same as passing nothing, so the title
        // decides the icon.
        icon != Icons.Outlined.Info -> icon
        // Titles are compared with translated labels because callers pass transportLabel(...).
        // Trip cards titled by status fall through to the shuttle icon.
        title == transportLabel("Trip details") -> Icons.Outlined.Assignment
        title == transportLabel("Care requirements") -> Icons.Outlined.MedicalServices
        title == transportLabel("Verified transport providers") -> Icons.Outlined.Verified
        title == transportLabel("My transport trips") -> Icons.Outlined.Route
        title == transportLabel("Pickup address") -> Icons.Outlined.Place
        else -> Icons.Outlined.AirportShuttle
    }
    // The outer surface supplies the shape, the faint teal border and the shadow; the body inside
    // it draws the gradient.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = scheme.surface,
        shadowElevation = 1.dp,
        border = BorderStroke(1.dp, teal.copy(alpha = 0.15f)),
    ) {
        transportCardBody(teal, scheme, content, headingIcon, title, subtitle)
    }
}

// Draws the transport card: a tinted gradient surface with a heading icon,
// a title and an optional subtitle, followed by the card's extra content.
@Composable
private fun transportCardBody(
    accent: Color,
    scheme: ColorScheme,
    content: @Composable ColumnScope.() -> Unit,
    headingIcon: ImageVector,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
) {
    // No extra padding here, because the inner Column pads 16 dp itself.
    OneHealthCard(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(0.dp),
    ) {
        // The gradient runs from a faintly tinted surface to the plain surface.
        Column(
            modifier = Modifier
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            accent.copy(alpha = 0.055f).compositeOver(scheme.surface),
                            scheme.surface
                        )
                    )
                )
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(11.dp)
            ) {
                Surface(
                    shape = RoundedCornerShape(13.dp),
                    color = accent.copy(alpha = 0.10f),
                    border = BorderStroke(1.dp, accent.copy(alpha = 0.12f))
                ) {
                    Icon(
                        imageVector = headingIcon,
                        contentDescription = null,
                        tint = accent
                    )
                }
                // The weight gives the title column the width that is left after the icon.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // softWrap is false, so a long title stays on one line.
                    UiText(
                        text = title,
                        color = scheme.onSurface,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        softWrap = false
                    )
                    if (subtitle.isNotBlank()) {
                        UiText(
                            text = subtitle,
                            color = scheme.onSurfaceVariant,
                            softWrap = false
                        )
                    }
                }
            }
            // The card's own content follows the heading, with 12 dp between children.
            content()
        }
    }
}

/**
 * A full-width outlined button at least 48 dp tall, with a leading icon. emphasis strengthens its
 * tint, and danger switches it to the error colour.
 */
@Composable
private fun TransportAction(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, icon: ImageVector = Icons.Outlined.ChevronRight, emphasis: Boolean = false, danger: Boolean = false, content: @Composable RowScope.() -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // Danger actions use the error color; otherwise a teal accent, lighter in dark theme.
    val accent = if (danger) scheme.error else if (localDarkTheme.current) Color(0xFF8ADBCB) else TransportTeal

    // The container alpha is 0.12 with emphasis and 0.045 without. The border alpha is 0.38 with
    // emphasis, 0.22 plain and 0.10 when disabled.
    OutlinedButton(
        onClick,
        modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(15.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = accent.copy(alpha = if (emphasis) 0.12f else 0.045f).compositeOver(scheme.surface),
            contentColor = accent,
            disabledContainerColor = scheme.surfaceVariant.copy(alpha = 0.2f),
            disabledContentColor = scheme.onSurface.copy(alpha = 0.38f),
        ),
        border = BorderStroke(1.dp, accent.copy(alpha = if (enabled) if (emphasis) 0.38f else 0.22f else 0.10f)),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // The default icon is a chevron at 19 dp, followed by an 8 dp gap before the content.
        UiIcon(
            icon, null,
            Modifier.size(19.dp),
        )
        Spacer(Modifier.width(8.dp))
        content()
    }
}

/**
 * A tappable card showing an icon, a label and a checkbox. Tapping anywhere on the card reports
 * the opposite of checked through onChange.
 */
@Composable
private fun TransportToggle(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    icon: ImageVector,
    onChange: (Boolean) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val accent = if (localDarkTheme.current) Color(0xFF8ADBCB) else TransportTeal

    // Tapping the card flips the current state.
    val onClick = remember(onChange, checked) { { onChange(!checked) } }
    val shape = RoundedCornerShape(15.dp)
    // The card background is tinted at alpha 0.08 when checked and 0.025 when not.
    val background = accent.copy(alpha = if (checked) 0.08f else 0.025f).compositeOver(scheme.surface)
    // The border turns teal at alpha 0.30 when checked and uses outlineVariant otherwise.
    val stroke = BorderStroke(1.dp, if (checked) accent.copy(alpha = 0.30f) else scheme.outlineVariant)

    // A disabled Surface ignores taps, so no change is reported while editable is false.
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = shape,
        color = background,
        border = stroke,
    ) { TransportToggleRow(icon, enabled, accent, scheme, label, checked) }
}

// Content row of a transport toggle: icon tinted by enabled state, label and checkbox.
@Composable
private fun TransportToggleRow(icon: ImageVector, enabled: Boolean, accent: Color, scheme: ColorScheme, label: String, checked: Boolean) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon takes the accent colour when enabled and a muted colour when disabled.
        UiIcon(icon, null, Modifier.size(20.dp), if (enabled) accent else scheme.onSurfaceVariant)
        TransportText(label, Modifier.weight(1f))
        // onCheckedChange is null, so the checkbox only displays the state and taps are handled by
        // the surrounding Surface.
        Checkbox(checked, null, enabled = enabled, colors = CheckboxDefaults.colors(checkedColor = accent, checkmarkColor = scheme.surface))
    }
}
// Shows cached trips first, then replaces them with the server copy; falls back to the cache when offline.
internal suspend fun refresh(
    initialRequestId: String?,
    requestStore: MyRequestsOfflineStore,
    repository: ServiceRepository,
    trips: MutableState<String>,
    offline: MutableState<Boolean>,
) {
    // With no request id the list is used. The cache is shown only while trips is still empty, so
    // later polling rounds never swap fresher data for the cache.
    if (initialRequestId.isNullOrBlank()) {
        val cached = requestStore.list("transportationSubmitted")
        if (JSONArray(trips.value).length() == 0 && cached.length() > 0) {
            trips.value = cached.toString(); offline.value = true
        }
    } else {
        // With a request id, the stored detail is shown the same way, only while nothing has been
        // loaded yet.
        requestStore.detail("transportation", initialRequestId)?.let {
            if (JSONArray(trips.value).length() == 0) {
                trips.value = JSONArray().put(it).toString(); offline.value = true
            }
        }
    }
    // The id is URL-encoded as UTF-8, so "a b/c" becomes "a+b%2Fc" in the path.
    val path = if (initialRequestId.isNullOrBlank())
        "/api/care/requests?service=Transportation"
    else "/api/care/requests/${URLEncoder.encode(initialRequestId, "UTF-8")}"
    try {
        val response = repository.call(path)
        if (initialRequestId.isNullOrBlank()) {
            val fresh = response.optJSONArray("items") ?: JSONArray()
            // In list mode the fresh items go through requestStore.mergeList, and that result
            // becomes the trips text.
            trips.value = requestStore.mergeList("transportationSubmitted", fresh, "transportation")
                .toString()
        } else {
            // In detail mode the server copy is stored for offline use before being shown as a
            // one-element array.
            requestStore.putDetail("transportation", response)
            trips.value = JSONArray().put(response).toString()
        }
        // offline follows the response's "_offline" flag and is false when the flag is absent.
        offline.value = response.optBoolean("_offline")
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so that leaving the screen stops the coroutine instead of
        // showing the cache.
        throw cause
    } catch (cause: Exception) {
        // On other failures the cache takes over. In list mode an empty cache still sets trips to
        // "[]" and then rethrows; in detail mode a missing cache rethrows and leaves trips as they
        // were.
        offline.value = true
        if (initialRequestId.isNullOrBlank()) {
            val cached = requestStore.list("transportationSubmitted")
            trips.value = cached.toString()
            if (cached.length() == 0) throw cause
        } else {
            val cached = requestStore.detail("transportation", initialRequestId)
                ?: throw cause
            trips.value = JSONArray().put(cached).toString()
        }
    }
}

/**
 * Builds the request body from the form's holders and throws with a user-facing message when the
 * form is incomplete.
 */
internal fun payload(
    pending: MutableState<String>,
    position: MutableState<CareLocation?>,
    patient: MutableState<String>,
    phone: MutableState<String>,
    pickup: MutableState<String>,
    destination: MutableState<String>,
    branch: MutableState<String>,
    nearest: MutableState<Boolean>,
    priority: MutableState<String>,
    scheduledAt: MutableState<Long>,
    purpose: MutableState<String>,
    mobility: MutableState<String>,
    level: MutableState<String>,
    oxygen: MutableState<Boolean>,
    escort: MutableState<Boolean>,
    receiver: MutableState<String>,
    accepted: MutableState<Boolean>,
    clientId: MutableState<String>,
    notes: MutableState<String>,
): JSONObject {
    // A pending request is returned unchanged and the current fields are ignored, so a retry sends
    // the same body and clientId.
    if (pending.value.isNotBlank()) return JSONObject(pending.value)
    // The checks run in this order, so only the first failing check's message is thrown. error
    // throws IllegalStateException, and require throws IllegalArgumentException.
    val location = position.value ?: error("Save your pickup location first.")
    // The phone must be 5 to 40 characters of digits, spaces and + ( ) -. "12 34" passes, "1234"
    // is too short, and any letter fails.
    require(
        patient.value.isNotBlank() && phone.value.matches(Regex("^[+0-9 ()-]{5,40}$")) &&
            pickup.value.isNotBlank() && destination.value.isNotBlank()
    ) { "Enter the patient name, contact phone, pickup address and destination." }
    // Either a named provider or the nearest-provider option is required.
    require(branch.value.isNotBlank() || nearest.value) { "Choose a provider or nearest-provider assignment." }
    val now = System.currentTimeMillis()
    // The window is strictly after now and up to 366 × 86,400,000 = 31,622,400,000 ms ahead;
    // an unset time (0) always fails it.
    require(priority.value != "Scheduled" || (scheduledAt.value in (now + 1)..(now + 366L * 86_400_000L))) {
        "Choose a future pickup time within one year."
    }
    // scheduledAt is sent as JSON null for urgent trips, which is how TransportTripContent decides
    // to skip the time line.
    val transport = JSONObject()
        .put("purpose", purpose.value).put("priority", priority.value).put("pickupAddress", pickup.value)
        .put("scheduledAt", if (priority.value == "Scheduled") scheduledAt.value else JSONObject.NULL)
        .put("mobility", mobility.value).put("transportLevel", level.value).put("oxygen", oxygen.value)
        .put("clinicalEscort", escort.value).put("receivingContact", receiver.value)
        .put("receivingConfirmed", accepted.value)
    // The coordinates come from position, not from the pickup text. The description falls back to
    // the purpose when notes are blank, and victims is always 1.
    return JSONObject()
        .put("clientId", clientId.value).put("service", "Transportation").put("branch", branch.value)
        .put("autoAssignBranch", nearest.value).put("lat", location.lat).put("lng", location.lng)
        .put("patientName", patient.value).put("contactPhone", phone.value).put("transferTo", destination.value)
        .put("description", notes.value.ifBlank { purpose.value })
        .put("victims", 1).put("transport", transport)
}

/** The transportation screen's state: one holder per field, which the accessors above read and write. */
internal class TransportationScreenState(initialRequestId: String, initialDraft: String) {
    /**
     * Opens on "trips" when a request id is given, and on "request" otherwise.
     */
    val tabState = tabStateFor(initialRequestId)
    /**
     * Read to disable actions; the launched actions receive this holder.
     */
    val busyState = mutableStateOf(false)
    val messageState = mutableStateOf("")
    val positionState = mutableStateOf<CareLocation?>(null)
    val patientState = initialPatientState()
    val phoneState = initialPhoneState()
    val purposeState = initialPurposeState()
    val priorityState = initialPriorityState()
    val pickupState = initialPickupState()
    val destinationState = initialDestinationState()
    val scheduledAtState = initialScheduledAtState()
    val mobilityState = initialMobilityState()
    val levelState = initialLevelState()
    val oxygenState = initialOxygenState()
    val escortState = initialEscortState()
    val receiverState = initialReceiverState()
    val acceptedState = initialAcceptedState()
    val notesState = initialNotesState()
    /**
     * Starts as "[]", so the provider list parses to an empty array before any search.
     */
    val branchesState = mutableStateOf("[]")
    val branchState = initialBranchState()
    val nearestState = initialNearestState()
    val submittedState = initialSubmittedState()
    val clientIdState = initialClientIdState()
    val pendingState = initialPendingState()
    /**
     * Locked only when a draft is present at construction; a draft arriving later does not lock
     * the location.
     */
    val draftLocationLockedState = initialDraftLocationLockedState(initialDraft)
    /**
     * Starts as "[]" so the trips tab and refresh can parse it before anything loads.
     */
    val tripsState = mutableStateOf("[]")
    val offlineState = mutableStateOf(false)
    /**
     * A non-blank value opens the cancel dialog.
     */
    val cancelIdState = mutableStateOf("")
}

/** The container of a transport card's body: the content at full width, padded as given. */
@Composable
private fun OneHealthCard(modifier: Modifier, contentPadding: PaddingValues, content: @Composable ColumnScope.() -> Unit) =
    Column(modifier.padding(contentPadding), content = content)

/**
 * Patient and ambulance transport: the request form (pickup location, trip details, care requirements,
 * providers, save on device or submit) and the member's trips with their status and cancellation.
 * initialRequestId opens the trips tab on that request; initialDraft (a saved request's JSON) fills the form
 * once, after which onConsumeDraft clears it; onShowAllTrips is called when either tab is chosen.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TransportationScreen(
    initialRequestId: String = "",
    initialDraft: String = "",
    onConsumeDraft: () -> Unit = {},
    onShowAllTrips: () -> Unit = {},
) {
    val context = LocalContext.current
    // Remembered without keys, so one repository and one store serve the screen for as long as it
    // stays composed.
    val repository = remember { ServiceRepository(context) }
    val requestStore = remember { MyRequestsOfflineStore(context) }
    val scope = rememberCoroutineScope()
    // Also remembered without keys: a later change of initialRequestId restarts polling but keeps
    // the form and the current tab.
    val state = remember { TransportationScreenState(initialRequestId, initialDraft) }

    // Runs again whenever initialDraft changes, and a blank draft is skipped. A later draft
    // overwrites the form fields it names.
    LaunchedEffect(initialDraft) {
        if (initialDraft.isNotBlank()) {
            val draft = JSONObject(initialDraft)
            val transport = draft.optJSONObject("transport") ?: JSONObject()
            // Reuses the draft's clientId when it has one, so saving or sending the same draft
            // keeps its id.
            state.clientId = draft.optString("clientId").ifBlank { state.clientId }
            state.patient = draft.optString("patientName")
            state.phone = draft.optString("contactPhone")
            state.destination = draft.optString("transferTo")
            state.pickup = transport.optString("pickupAddress")
            // The position is rebuilt from the draft's coordinates with the pickup text as its
            // address; a missing coordinate reads as NaN through optDouble.
            state.position = CareLocation(draft.optDouble("lat"), draft.optDouble("lng"), state.pickup)
            state.purpose = transport.optString("purpose", "Hospital transfer")
            state.priority = transport.optString("priority", "Scheduled")
            // A missing schedule reads as 0, which the form treats as no pickup time.
            state.scheduledAt = transport.optLong("scheduledAt")
            state.mobility = transport.optString("mobility", "Stretcher")
            state.level = transport.optString("transportLevel", "Basic life support ambulance")
            state.oxygen = transport.optBoolean("oxygen")
            state.escort = transport.optBoolean("clinicalEscort")
            state.receiver = transport.optString("receivingContact")
            state.accepted = transport.optBoolean("receivingConfirmed")
            // Undoes payload's fallback: a description equal to the purpose comes back as empty
            // notes, including notes the user had typed with exactly that text.
            state.notes = draft.optString("description").let { if (it == transport.optString("purpose")) "" else it }
            state.branch = draft.optString("branch")
            state.nearest = draft.optBoolean("autoAssignBranch")
            // Shows the form so the loaded draft is visible.
            state.tab = "request"
            // Called after the fields are filled.
            onConsumeDraft()
        }
    }

    // Reloads the trips every 15 seconds while the screen is shown; a failed round shows the saved copy.
    LaunchedEffect(initialRequestId) {
        // Polling runs under both tabs and stops only when the effect is cancelled, either by
        // leaving composition or by a change of initialRequestId.
        while (true) {
            try {
                refresh(initialRequestId, requestStore, repository, state.tripsState, state.offlineState)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // A failed round, including one with no cached copy, only marks the screen
                // offline; the loop keeps going.
                state.offline = true
            }
            // The next round starts 15,000 ms after the previous one ends, so slow calls lengthen
            // the period.
            delay(15_000)
        }
    }

    // The top card holds the tab chips under the screen's title.
    TransportCard(transportLabel("Patient & ambulance transport"), icon = Icons.Outlined.AirportShuttle) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TabFilterChips(state.tab, { state.tab = it }, onShowAllTrips)
        }
    }
    if (state.tab == "request") {
        // After a submission the form is replaced by the "Plan another trip" card.
        if (state.submitted) {
            TransportCard(transportLabel("Trip details")) {
                PlanAnotherTripSection(state.submittedState, state.draftLocationLockedState, state.pendingState, state.clientIdState, state.branchState, state.notesState, state.scheduledAtState)
            }
        } else {
            // A draft's pickup stays as saved until manual entry is chosen.
            if (state.draftLocationLocked) {
                // A locked draft shows its saved pickup instead of the location panel.
                TransportCard(transportLabel("Pickup address")) {
                    NearestBranchSection(state.pickup, state.position, state.draftLocationLockedState, state.branchState, state.nearestState)
                }
            } else {
                // Without a lock, the shared location panel picks the pickup point and clears any
                // stale provider list.
                LocationPanelSection(MaterialTheme.colorScheme, TransportTeal, state.pickupState, state.branchState, state.positionState, state.branchesState)
            }
            // Nothing is editable while an action runs or while a request waits to be resent.
            val editable = !state.busy && state.pending.isBlank()
            TransportCard(transportLabel("Trip details")) {
                TransportStep1(editable, state.patientState, state.phoneState, state.purposeState, state.priorityState, state.scheduledAtState, context, state.pickupState, state.destinationState)
            }
            TransportCard(transportLabel("Care requirements")) {
                TransportStep2(editable, state.mobilityState, state.levelState, state.oxygenState, state.escortState, state.receiverState, state.acceptedState, state.notesState, state.purposeState)
            }
            TransportCard(transportLabel("Verified transport providers")) {
                // fetchNearbyBranches receives busy, position, branches and message; the button is
                // disabled whenever the form is not editable.
                TransportAction(
                    { scope.launch { fetchNearbyBranches(repository, state.busyState, state.positionState, state.branchesState, state.messageState) } },
                    enabled = editable, icon = Icons.Outlined.Search, content = ComposableSingletonsTransportationScreen.findNearbyTransportButtonContent,
                )
                // Providers are parsed from JSON text on each composition; every entry needs an
                // "id" string, which the button reads with getString.
                val branches = JSONArray(state.branches)
                for (index in 0 until branches.length()) {
                    val found = branches.getJSONObject(index)
                    // Picking a listed provider turns off the nearest-provider choice, and the toggle
                    // below clears the picked one.
                    TransportAction({ state.branch = found.getString("id"); state.nearest = false }, enabled = editable) {
                        // The selected provider gets a check mark. The distance is written with
                        // Locale.US to one decimal, so 2.36 becomes "2.4 km" with a dot in any
                        // locale.
                        UiText((if (state.branch == found.getString("id")) "\u2713 " else "") + found.optString("name") + " \u00b7 " + String.format(Locale.US, "%.1f km", found.optDouble("distanceKm")), translate = false)
                    }
                    UiText(found.optString("address"), translate = false)
                }
                // Turning the toggle either way clears the chosen provider.
                TransportToggle("Choose nearest verified provider when syncing", state.nearest, editable, Icons.Outlined.NearMe) { state.nearest = it; state.branch = "" }
                // Saving on the device is allowed only while the form is editable.
                TransportAction(
                    { scope.launch { saveTransportDraft(repository, state.busyState, state.pendingState, state.positionState, state.patientState, state.phoneState, state.pickupState, state.destinationState, state.branchState, state.nearestState, state.priorityState, state.scheduledAtState, state.purposeState, state.mobilityState, state.levelState, state.oxygenState, state.escortState, state.receiverState, state.acceptedState, state.clientIdState, state.notesState, state.messageState) } },
                    enabled = editable, icon = Icons.Outlined.Save, content = ComposableSingletonsTransportationScreen.saveOnDeviceButtonContent,
                )
                // Unlike saving, sending stays enabled while a request is pending, so the stored
                // request can be retried.
                TransportAction(
                    { scope.launch { submitTransportRequest(repository, state.busyState, state.pendingState, state.positionState, state.patientState, state.phoneState, state.pickupState, state.destinationState, state.branchState, state.nearestState, state.priorityState, state.scheduledAtState, state.purposeState, state.mobilityState, state.levelState, state.oxygenState, state.escortState, state.receiverState, state.acceptedState, state.clientIdState, state.notesState, state.messageState, state.submittedState, state.tabState, initialRequestId, requestStore, state.tripsState, state.offlineState) } },
                    enabled = !state.busy, icon = Icons.AutoMirrored.Outlined.Send, emphasis = true,
                ) { TransportRequestLabel(state.pendingState) }
            }
        }
    } else {
        // Trips tab: the header card, then one card per trip in array order.
        TransportCard(transportLabel("My transport trips")) {
            TransportTripsContent(scope, initialRequestId, requestStore, repository, state.busyState, state.tripsState, state.offlineState, state.messageState)
        }
        val trips = JSONArray(state.trips)
        for (index in 0 until trips.length()) {
            val request = trips.getJSONObject(index)
            val status = request.optString("status")
            // Each card's title is the status label and its subtitle is the trip id.
            TransportCard(transportStatusLabel(status), request.optString("id")) {
                // The trip is passed as both detail and request, and its "transport" object,
                // possibly null, as transfer.
                TransportTripContent(request, request.optJSONObject("transport"), request, context, status, state.messageState, state.offlineState, state.busyState, state.cancelIdState)
            }
        }
    }
    // Drawn under both tabs, after the tab content.
    RequestQueuePanel("Transportation", title = "Transportation")
    // Any message appears in its own card titled "Trip details", whichever tab is shown.
    if (state.message.isNotBlank()) TransportCard(transportLabel("Trip details")) { TransportMessage(state.messageState) }
    // Dismissing by the back button or by tapping outside goes through clearCancelIfIdle, so the
    // dialog stays open while a cancellation is running.
    if (state.cancelId.isNotBlank()) AlertDialog(
        { clearCancelIfIdle(state.busyState, state.cancelIdState) },
        confirmButton = {
            TextButton(
                { scope.launch { cancelTrip(repository, state.busyState, state.tripsState, state.cancelIdState, initialRequestId, requestStore, state.offlineState, state.messageState) } },
                enabled = !state.busy, content = ComposableSingletonsTransportationScreen.confirmCancelRequestButtonContent,
            )
        },
        dismissButton = {
            TextButton({ clearCancelIfIdle(state.busyState, state.cancelIdState) }, enabled = !state.busy, content = ComposableSingletonsTransportationScreen.keepRequestButtonContent)
        },
        title = ComposableSingletonsTransportationScreen.cancelRequestDialogTitle,
    )
}
