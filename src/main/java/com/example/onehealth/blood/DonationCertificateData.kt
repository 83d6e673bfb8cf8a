package com.example.onehealth.blood

data class DonationCertificateData(
    val donorName: String,
    val donorId: String,
    val requester: String,
    val hospital: String,
    val donationDate: String,
    val requestId: String,
    val certificateId: String
) {
    val qrPayload: String
        get() = "onehealth://donation-certificate/$certificateId/$donorId"

    // Certificate id sanitised to safe file-name characters and capped at 80 chars
    val fileName: String
        get() = "OneHealth-Donation-${certificateId.replace(Regex("[^A-Za-z0-9_-]"), "_").take(80)}.pdf"
}
