/*
 * Validates registration input: phones are normalized before matching, identity combines name
 * length with phone validity, and completion adds city, region and consent checks on a draft.
 */
package com.example.onehealth.auth

object RegistrationRules {
    @JvmStatic
    fun normalizePhone(value: String): String =
        value.trim()
            .map { char ->
                // Myanmar digits become ASCII digits
                if (char in '\u1040'..'\u1049') ('0'.code + char.code - '\u1040'.code).toChar() else char
            }
            .filterNot { it == ' ' || it == '-' || it == '(' || it == ')' }
            .joinToString("")

    @JvmStatic
    fun validPhone(value: String): Boolean {
        val phone = normalizePhone(value)
        // Example: "(09) 123-4567" normalizes to "091234567", which matches the first pattern with
        // seven digits after 09.
        return phone.matches(Regex("09[0-9]{7,9}")) || phone.matches(Regex("\\+959[0-9]{7,9}"))
    }

    @JvmStatic
    fun validIdentity(name: String, phone: String): Boolean =
        name.trim().length in 2..80 && validPhone(phone)

    @JvmStatic
    fun canComplete(draft: RegistrationDraft): Boolean =
        validIdentity(draft.name, draft.phone) &&
            draft.city.trim().length in 2..100 &&
            draft.region.isNotBlank() &&
            draft.consent
}
