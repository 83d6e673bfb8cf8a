/*
 * Overwrites the photo file chosen by the member's current value with the given bytes.
 */
package com.example.onehealth.profile

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun writeMemberPhoto(context: Context, bytes: ByteArray?, member: MutableState<String>) {
    val file = photoFile(context, member.value)
    file.writeBytes(bytes!!)
}
