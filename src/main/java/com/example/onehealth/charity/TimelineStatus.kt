/*
 * Stages of a help request's timeline; unknown stored names read back as Received.
 */
package com.example.onehealth.charity

enum class TimelineStatus {
    Received, Accepted, Dispatched, Arriving, PickedUp, DestinationReached, Completed
}
