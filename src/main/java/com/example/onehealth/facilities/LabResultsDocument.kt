/*
 * Reads a document from a content URI into memory, turns images into JPEG, and returns the bytes
 * as Base64 without line breaks. The caller's mime holder decides whether the image path runs. It
 * is overwritten with image/jpeg when the image is re-encoded, so callers should read it after
 * this returns. A 20 MiB cap applies while streaming and a 2 MiB cap applies to the final bytes.
 */
package com.example.onehealth.facilities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

import java.io.ByteArrayOutputStream

import kotlin.jvm.internal.Ref
import kotlin.math.max

internal suspend fun readDocumentAsBase64(
    context: Context,
    uri: Uri,
    mime: Ref.ObjectRef<String>
): String {
    val original = context.contentResolver.openInputStream(uri)?.use { input ->
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        var read: Int
        do {
            read = input.read(buffer)
            if (read < 0) break
            // The check runs before writing, so the buffer never grows past 20 MiB and oversized
            // input fails early.
            check(out.size() + read <= 20 * 1024 * 1024) { "File is too large." }
            out.write(buffer, 0, read)
        } while (true)
        out.toByteArray()
    } ?: error("Could not read document")

    // Images are downscaled and re-encoded as JPEG before upload.
    val processed = if (mime.element.startsWith("image/")) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(original, 0, original.size, bounds)
        check(bounds.outWidth > 0 && bounds.outHeight > 0) { "Could not read this image." }
        val maxSide = 2200
        // Halve the resolution until the longer side fits.
        var sample = 1
        // For example, a 5000x3000 image gives 5000/1 and 5000/2, both over 2200, then 5000/4 =
        // 1250, so sample ends at 4.
        while (max(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
        val bmp = BitmapFactory.decodeByteArray(
            original,
            0,
            original.size,
            BitmapFactory.Options().apply { inSampleSize = sample }
        ) ?: error("Could not read this image")
        try {
            val ready = ByteArrayOutputStream()
            check(bmp.compress(Bitmap.CompressFormat.JPEG, 88, ready)) { "Could not prepare image" }
            mime.element = "image/jpeg"
            ready.toByteArray()
        } finally {
            // This sits in finally so the bitmap's pixels are released even when compression
            // fails.
            bmp.recycle()
        }
    } else original

    check(processed.size <= 2 * 1024 * 1024) {
        "Document must be 2 MB or smaller."
    }
    return Base64.encodeToString(processed, Base64.NO_WRAP)
}
