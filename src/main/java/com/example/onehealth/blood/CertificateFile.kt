/*
 * Renders a certificate to PDF bytes and saves them in the cache's photos folder.
 */
package com.example.onehealth.blood

import android.content.Context
import java.io.File

internal suspend fun certificateFile(context: Context, certificate: DonationCertificateData): File {
    val directory = File(context.cacheDir, "photos").also { it.mkdirs() }
    // The same fileName overwrites the earlier file.
    val file = File(directory, certificate.fileName)
    file.writeBytes(DonationCertificateRenderer.pdf(context, certificate))
    return file
}
