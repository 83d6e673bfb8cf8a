/*
 * Immutable record of one account device session: its id, label, and created and expires values.
 */
package com.example.onehealth.auth

internal data class AccountDeviceSession(
    val id: String,
    val label: String,
    val created: Long,
    val expires: Long
)
