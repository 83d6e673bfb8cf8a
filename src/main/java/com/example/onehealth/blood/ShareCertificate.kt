/*
 * Shares a donation certificate PDF: the file is written on the IO dispatcher, turned into a
 * FileProvider content URI and offered through the system chooser with shareText. busy is cleared
 * in every outcome; cancellation is rethrown, and any other error sets a bilingual failure
 * message.
 */
package com.example.onehealth.blood

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareCertificate(
    context: Context,
    language: String,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    certificate: DonationCertificateData,
    shareText: String
) {
    busy.value = true
    message.value = ""
    try {
        // getUriForFile throws unless the authority and the cache photos folder match a declared
        // provider, and that error ends in the failure message.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.photos",
            withContext(Dispatchers.IO) { certificateFile(context, certificate) }
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, shareText)
            // ClipData together with the read flag grants the chosen app access to the URI.
            clipData = ClipData.newRawUri("OneHealth Donation Certificate", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Share donation certificate"))
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        message.value = if (language == "my") "လက်မှတ်ကို မျှဝေ၍ မရပါ။ ပြန်ကြိုးစားပါ။" else "Could not share the certificate. Please try again."
    } finally {
        busy.value = false
    }
}
