package com.example.onehealth.emergency

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the credential from the picked image off the main thread; any failure reports the invalid-QR message
internal suspend fun readVehicleQrCredential(
    context: Context,
    uri: Uri,
    my: Boolean,
    reading: MutableState<Boolean>,
    onCredential: (VehicleQrCredential) -> Unit,
    onError: (String) -> Unit,
    invalid: (Boolean) -> String
) {
    // onCredential runs in the caller's context. If it throws, that also reports the invalid-QR
    // message.
    try {
        onCredential(
            withContext(Dispatchers.Default) { readVehicleQr(context, uri) }
        )
    } catch (_: Exception) {
        onError(invalid(my))
    } finally {
        // Clears the reading flag on both success and failure.
        reading.value = false
    }
}
