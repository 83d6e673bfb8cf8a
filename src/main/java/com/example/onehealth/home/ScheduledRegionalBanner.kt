package com.example.onehealth.home

/**
 * Regional banner that is shown only while it is visible and inside its time window.
 *
 * @param start epoch ms — inclusive; null = open
 * @param end epoch ms — exclusive; null = open
 */
data class ScheduledRegionalBanner(
    val id: String,
    val art: RegionalArt,
    val visible: Boolean = true,
    /** Epoch ms — inclusive; null = open */
    val start: Long? = null,
    /** Epoch ms — exclusive; null = open */
    val end: Long? = null,
    val duration: Int = 10,
    val order: Int = 1,
    val title: String = "",
    val description: String = "",
) {
    /**
     * Half-open window: start=1000, end=2000 is active at 1000 but not at 2000; equal start and
     * end never activate.
     */
    fun active(now: Long): Boolean =
        visible &&
            (start == null || start <= now) &&
            (end == null || now < end)
}
