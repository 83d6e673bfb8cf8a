package com.example.onehealth.home

/**
 * One onboarding page: its artwork, the two heading lines, the body text and the row of signals
 * (a label and a caption each).
 */
internal data class IntroPage(
    val art: Int,
    val heading: IntroCopy,
    val emphasis: IntroCopy,
    val body: IntroCopy,
    val signals: List<Pair<IntroCopy, IntroCopy>>,
)
