package com.example.onehealth.profile

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Who the member cards show. dob is the date of birth in milliseconds, as the profile keeps it;
 * a "yyyy-MM-dd" text (an ID card's form) is read into that.
 */
data class MemberIdentity(
    val id: String,
    val name: String,
    val dob: Long,
    val gender: String = "",
    val blood: String = "",
    val registration: String = "",
    val phone: String = "",
    val email: String = "",
    val idType: String = "",
    val verified: Boolean = false,
    val organization: String = "",
    val city: String = "",
) {
    constructor(
        id: String, name: String, dob: String, gender: String, blood: String, registration: String, phone: String,
        email: String, idType: String, verified: Boolean, organization: String, city: String,
    ) : this(id, name, parseDob(dob), gender, blood, registration, phone, email, idType, verified, organization, city)
}

/** A "yyyy-MM-dd" date as milliseconds, or 0 when the text is not such a date. */
internal fun parseDob(text: String): Long =
    runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).apply { isLenient = false }.parse(text.trim())!!.time }.getOrDefault(0L)
