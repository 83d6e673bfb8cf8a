/*
 * Replaces the local profile photo file's contents with the given bytes; null bytes throw.
 */
package com.example.onehealth.profile

import android.content.Context

internal fun writeLocalPhoto(context: Context, bytes: ByteArray?) {
    localProfilePhotoFile(context).writeBytes(bytes!!)
}
