/*
 * Form values checked by RegistrationRules.canComplete; a blank region fails that check.
 */
package com.example.onehealth.auth

data class RegistrationDraft(
    val name: String,
    val phone: String,
    val city: String,
    val consent: Boolean,
    val region: String = ""
)
