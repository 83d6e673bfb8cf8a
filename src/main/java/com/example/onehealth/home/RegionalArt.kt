package com.example.onehealth.home

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/**
 * The banner art of one region: the cached image file (null while none is stored), the version
 * the backend gave it and the URL it came from.
 */
data class RegionalArt(
    val region: String,
    val file: File? = null,
    val version: String? = null,
    val url: String = "",
) {
    /** Decodes the file; null when there is no file or it cannot be decoded. Call it off the main thread. */
    fun bitmap(): ImageBitmap? = file?.let { BitmapFactory.decodeFile(it.path) }?.asImageBitmap()
}
