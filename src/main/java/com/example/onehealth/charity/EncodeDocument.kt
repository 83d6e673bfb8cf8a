/*
 * Reads a document from a content URI and returns its bytes as single-line Base64, shrinking
 * images to JPEG with the longest side near 2400 px. The caller's uploadMime is set to image/jpeg
 * only when an image is re-encoded, and is otherwise left as passed in. Size and decode failures
 * throw IllegalStateException.
 */
package com.example.onehealth.charity

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.jvm.internal.Ref
import kotlin.math.max

internal suspend fun encodeDocument(context: Context, uri: Uri, mime: String, uploadMime: Ref.ObjectRef<String>): String {
    val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        // The raw cap is 20 MB for images, which are recompressed afterwards, and 2 MB for
        // everything else.
        val maxRawBytes = if (mime.startsWith("image/")) 20 * 1024 * 1024 else 2 * 1024 * 1024
        while (true) {
            val read = input.read(chunk)
            if (read < 0) break
            // Checked before each chunk is written, so reading stops as soon as the cap would be
            // passed.
            if (buffer.size() + read > maxRawBytes) {
                throw IllegalStateException("Document is too large. Use a smaller image or PDF.")
            }
            buffer.write(chunk, 0, read)
        }
        buffer.toByteArray()
    } ?: error("Could not read document")

    val uploadBytes = if (mime.startsWith("image/")) {
        // The first pass reads only the dimensions and allocates no pixel memory.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) error("Could not read this image.")
        // Halve the sample size until the longest side fits within 2400 px.
        var sample = 1
        var largest = max(bounds.outWidth, bounds.outHeight)
        // Example: for a 5000 px side, 5000 > 2400 gives sample 2, 2500 > 2400 gives sample 4, and
        // 1250 stops the loop.
        while (largest / sample > 2400) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: error("Could not read image")
        try {
            val jpeg = ByteArrayOutputStream()
            check(decoded.compress(Bitmap.CompressFormat.JPEG, 88, jpeg)) { "Could not prepare image" }
            uploadMime.element = "image/jpeg"
            jpeg.toByteArray()
        } finally {
            // Frees the bitmap's memory even when compression fails.
            decoded.recycle()
        }
    } else {
        bytes
    }

    // For images this checks the JPEG, so a large photo still fails if its recompressed form
    // exceeds 2 MB.
    if (uploadBytes.size > 2 * 1024 * 1024) {
        throw IllegalStateException("Document must be under 2 MB. Use a smaller image or PDF.")
    }
    return Base64.encodeToString(uploadBytes, Base64.NO_WRAP)
}
