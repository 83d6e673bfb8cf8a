package com.example.onehealth.facilities

import androidx.compose.runtime.mutableStateOf
import com.example.onehealth.core.location.CareLocation
import java.util.UUID

/**
 * No-op callbacks for handlers that need nothing to happen.
 */
internal fun emptyAction() = Unit

internal fun otherEmptyAction() = Unit

// Opens on the trips tab when a request id was handed in.
internal fun tabStateFor(initialRequestId: String) = mutableStateOf(
    if (initialRequestId.isNotBlank()) "trips" else "request",
)

/**
 * Each property here reads and writes its MutableState holder, so setting it makes Compose
 * recompose whatever reads it; the holders keep the values, and these accessors store nothing
 * themselves.
 */
internal var TransportationScreenState.tab: String
    get() = tabState.value
    set(value) {
        tabState.value = value
    }

internal var TransportationScreenState.busy: Boolean
    get() = busyState.value
    set(value) {
        busyState.value = value
    }

internal var TransportationScreenState.message: String
    get() = messageState.value
    set(value) {
        messageState.value = value
    }

internal var TransportationScreenState.position: CareLocation?
    get() = positionState.value
    /**
     * Only code in this file can change the position; others can read it.
     */
    private set(value) {
        positionState.value = value
    }

internal fun initialPatientState() = mutableStateOf("")

/**
 * Form fields declared private are visible only in this file.
 */
private var TransportationScreenState.patient: String
    get() = patientState.value
    set(value) {
        patientState.value = value
    }

internal fun initialPhoneState() = mutableStateOf("")

private var TransportationScreenState.phone: String
    get() = phoneState.value
    set(value) {
        phoneState.value = value
    }

/**
 * The request form starts with these choices already filled in rather than blank.
 */
internal fun initialPurposeState() = mutableStateOf("Hospital transfer")

private var TransportationScreenState.purpose: String
    get() = purposeState.value
    set(value) {
        purposeState.value = value
    }

internal fun initialPriorityState() = mutableStateOf("Scheduled")

private var TransportationScreenState.priority: String
    get() = priorityState.value
    set(value) {
        priorityState.value = value
    }

internal fun initialPickupState() = mutableStateOf("")

private var TransportationScreenState.pickup: String
    get() = pickupState.value
    set(value) {
        pickupState.value = value
    }

internal fun initialDestinationState() = mutableStateOf("")

private var TransportationScreenState.destination: String
    get() = destinationState.value
    set(value) {
        destinationState.value = value
    }

/**
 * Starts at zero until a time is set.
 */
internal fun initialScheduledAtState() = mutableStateOf(0L)

private var TransportationScreenState.scheduledAt: Long
    get() = scheduledAtState.value
    set(value) {
        scheduledAtState.value = value
    }

internal fun initialMobilityState() = mutableStateOf("Stretcher")

private var TransportationScreenState.mobility: String
    get() = mobilityState.value
    set(value) {
        mobilityState.value = value
    }

internal fun initialLevelState() = mutableStateOf("Basic life support ambulance")

private var TransportationScreenState.level: String
    get() = levelState.value
    set(value) {
        levelState.value = value
    }

internal fun initialOxygenState() = mutableStateOf(false)

private var TransportationScreenState.oxygen: Boolean
    get() = oxygenState.value
    set(value) {
        oxygenState.value = value
    }

internal fun initialEscortState() = mutableStateOf(false)

private var TransportationScreenState.escort: Boolean
    get() = escortState.value
    set(value) {
        escortState.value = value
    }

internal fun initialReceiverState() = mutableStateOf("")

private var TransportationScreenState.receiver: String
    get() = receiverState.value
    set(value) {
        receiverState.value = value
    }

internal fun initialAcceptedState() = mutableStateOf(false)

private var TransportationScreenState.accepted: Boolean
    get() = acceptedState.value
    set(value) {
        acceptedState.value = value
    }

internal fun initialNotesState() = mutableStateOf("")

private var TransportationScreenState.notes: String
    get() = notesState.value
    set(value) {
        notesState.value = value
    }

/**
 * Branches are held as one string, not a list.
 */
internal var TransportationScreenState.branches: String
    get() = branchesState.value
    set(value) {
        branchesState.value = value
    }

internal fun initialBranchState() = mutableStateOf("")

private var TransportationScreenState.branch: String
    get() = branchState.value
    set(value) {
        branchState.value = value
    }

internal fun initialNearestState() = mutableStateOf(false)

private var TransportationScreenState.nearest: Boolean
    get() = nearestState.value
    set(value) {
        nearestState.value = value
    }

internal var TransportationScreenState.submitted: Boolean
    get() = submittedState.value
    set(value) {
        submittedState.value = value
    }

/**
 * A new random id is made on each call, so every state created gets a distinct client id.
 */
internal fun initialClientIdState() = mutableStateOf(UUID.randomUUID().toString())

internal var TransportationScreenState.clientId: String
    get() = clientIdState.value
    set(value) {
        clientIdState.value = value
    }

internal fun initialPendingState() = mutableStateOf("")

internal var TransportationScreenState.pending: String
    get() = pendingState.value
    set(value) {
        pendingState.value = value
    }

internal fun initialSubmittedState() = mutableStateOf(false)

// A draft passed in fixes the pickup location.
internal fun initialDraftLocationLockedState(
    initialDraft: String,
) = mutableStateOf(
    initialDraft.isNotBlank(),
)

/**
 * Seeded true when a non-blank draft was passed in; code elsewhere in the file can change it
 * through the private setter.
 */
private var TransportationScreenState.draftLocationLocked: Boolean
    get() = draftLocationLockedState.value
    set(value) {
        draftLocationLockedState.value = value
    }

internal var TransportationScreenState.trips: String
    get() = tripsState.value
    /**
     * Only code in this file can replace the trips value; others can only read it.
     */
    private set(value) {
        tripsState.value = value
    }

internal var TransportationScreenState.offline: Boolean
    get() = offlineState.value
    set(value) {
        offlineState.value = value
    }

internal var TransportationScreenState.cancelId: String
    get() = cancelIdState.value
    set(value) {
        cancelIdState.value = value
    }
