package com.example.onehealth.core.sync

/** What each request_queue status means to the member. */
object QueueStatus {
    fun label(status: String): String = when (status) {
        "DRAFT" -> "Draft saved on this device"
        "PENDING_SYNC" -> "Saved on this device. Waiting to send"
        "SYNCING" -> "Sending to server"
        "SYNCED" -> "Received by server"
        "FAILED" -> "Needs attention"
        else -> status
    }
}
