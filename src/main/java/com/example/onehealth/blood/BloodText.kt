package com.example.onehealth.blood

import com.example.onehealth.core.network.userText
import com.example.onehealth.ui.formatDate

// The texts the donor screens show for an error and a date: the member's error message, and an
// epoch-ms date as the forms show it (blank for 0).
fun bloodError(error: Throwable): String = error.userText()

fun bloodDate(value: Long): String = formatDate(value)
