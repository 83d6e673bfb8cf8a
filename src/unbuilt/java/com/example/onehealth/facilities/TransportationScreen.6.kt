package com.example.onehealth.facilities

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Air
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.onehealth.core.i18n.UiText
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

/**
 * First step of the request. It collects patient, contact, purpose, priority, an optional pickup
 * time and both addresses.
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
    // The scheduling button shows only for "Scheduled". Switching to "Urgent" hides it but keeps
    // any chosen time in scheduledAtState.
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
                        // The time dialog opens only after a date is picked, starting at the
                        // stored hour and minute, or the current ones if nothing is stored.
                        // Cancelling it leaves scheduledAtState unchanged.
                        TimePickerDialog(
                            context,
                            { _, hour, minute ->
                                calendar.set(Calendar.HOUR_OF_DAY, hour)
                                calendar.set(Calendar.MINUTE, minute)
                                // Seconds and milliseconds are zeroed so the stored value falls on
                                // a whole minute. For example, 09:30:41.250 is stored as
                                // 09:30:00.000.
                                calendar.set(Calendar.SECOND, 0)
                                calendar.set(Calendar.MILLISECOND, 0)
                                // The state changes only once both date and time are chosen, so a
                                // half-picked schedule is never stored.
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
            }
        ) { UiText("Choose pickup date and time") }
        // A value of 0 means no pickup time has been chosen yet, so nothing is shown.
        if (scheduledAtState.value > 0L) {
            // The text is already formatted for the device locale, so it is not passed through
            // translation.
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
    TransportText("For immediate emergency response, use the Emergency module or a trusted emergency number.")
}

/**
 * purposeState is read here only to decide whether the acceptance toggle appears.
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
    // The acceptance toggle shows only for hospital transfers. Its value is kept in acceptedState
    // when the purpose changes.
    if (purposeState.value == "Hospital transfer") TransportToggle(
        "Receiving facility has accepted the transfer",
        acceptedState.value,
        editable,
        Icons.Outlined.Verified
    ) { acceptedState.value = it }
    TransportField(
        label = "Transfer notes / care instructions",
        value = notesState.value,
        enabled = editable,
        max = 1000,
        multiline = true
    ) { notesState.value = it }
    TransportText("Requested vehicle and clinical care must be confirmed by the provider.")
}
