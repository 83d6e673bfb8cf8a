/*
 * Renders the certificate PDF and writes it to a caller-supplied URI; a null output stream throws
 * IllegalArgumentException.
 */
package com.example.onehealth.blood

import android.content.Context
import android.net.Uri

internal suspend fun writeCertificate(context: Context, certificate: DonationCertificateData, uri: Uri) {
    val bytes = DonationCertificateRenderer.pdf(context, certificate)
    requireNotNull(context.contentResolver.openOutputStream(uri)).use { stream -> stream.write(bytes) }
}
