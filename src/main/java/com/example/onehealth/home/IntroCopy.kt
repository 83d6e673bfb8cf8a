package com.example.onehealth.home

/**
 * Holds one piece of intro text as en and my, compared by value.
 */
internal data class IntroCopy(
    val en: String,
    val my: String,
)
