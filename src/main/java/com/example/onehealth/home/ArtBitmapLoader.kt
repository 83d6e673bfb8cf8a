package com.example.onehealth.home

import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Decodes the regional banner-art file and hands back an [ImageBitmap], or null if there is no
 * file or it cannot be decoded.
 */
internal class ArtBitmapLoader(private val artDelegate: MutableState<RegionalArt>) {
    /**
     * decodeFile returns null for a missing or undecodable file, so null flows through rather than
     * throwing.
     */
    suspend fun load() = artDelegate.value.file?.let { BitmapFactory.decodeFile(it.path) }?.asImageBitmap()
}
