/*
 * Fetches a profile image over authenticated HTTP on the IO dispatcher and checks its size and
 * pixel dimensions. It then decodes a downsampled bitmap and stores it in HospitalPhotoCache under
 * key. runCatching turns any failed check or exception into null, and nothing is cached in that
 * case.
 */
package com.example.onehealth.facilities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.example.onehealth.core.network.CareApi
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadProfileBitmap(base: String, path: String, token: String, key: String): Bitmap? = withContext(Dispatchers.IO) {
    runCatching {
        val connection = (URL(CareApi.baseUrl(base) + path).openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so a redirect response fails the OK check below.
            connectTimeout = 10000; readTimeout = 15000; instanceFollowRedirects = false
            setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            check(connection.responseCode == HttpURLConnection.HTTP_OK)
            val bytes = ByteArrayOutputStream().also { output ->
                connection.inputStream.use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer).takeIf { it >= 0 } ?: break
                        // Reading stops once the body would pass 4 MiB, because the check throws
                        // and the result becomes null.
                        check(output.size() + read <= 4_194_304)
                        output.write(buffer, 0, read)
                    }
                }
            }.toByteArray()
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This first pass only reads the header dimensions into bounds and allocates no
            // pixels.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            check(bounds.outWidth in 1..4096 && bounds.outHeight in 1..4096)
            // Reuse the measured bounds to pick a power-of-two sample size
            val options = bounds.apply {
                inJustDecodeBounds = false
                inSampleSize = 1
                // The sample size doubles until both sides fit within 768. For example, 3000x2000
                // tries 1, then 2 (1500 is still over 768), then 4, which gives about 750x500.
                while (outWidth / inSampleSize > 768 || outHeight / inSampleSize > 768) inSampleSize *= 2
            }
            // Only a successful decode is cached, and a null decode returns null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.also { HospitalPhotoCache.bitmaps[key] = it }
        } finally { connection.disconnect() }
    }.getOrNull()
}
