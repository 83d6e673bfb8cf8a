/*
 * Turns a bitmap into JPEG bytes at quality 90 through an in-memory stream.
 */
package com.example.onehealth.profile

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

internal fun encodeCropJpeg(crop: Bitmap): ByteArray =
    crop.let {
        ByteArrayOutputStream().use { stream ->
            it.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            stream.toByteArray()
        }
    }
