/*
 * Decodes a vehicle credential from an image on the Default dispatcher, then passes on the
 * username, the password and the whole credential, in that order. Any failure shows a short toast
 * with invalidMessage. onReadingChanged only ever receives false here, on every path.
 */
package com.example.onehealth.emergency

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun readCredentialFromImage(
    context: Context,
    uri: Uri,
    invalidMessage: String,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onCredential: (VehicleQrCredential) -> Unit,
    onReadingChanged: (Boolean) -> Unit,
) {
    try {
        val credential = withContext(Dispatchers.Default) { readVehicleQr(context, uri) }
        onUsernameChange(credential.username)
        onPasswordChange(credential.password)
        onCredential(credential)
    } catch (error: Exception) {
        Toast.makeText(context, invalidMessage, Toast.LENGTH_SHORT).show()
    } finally {
        onReadingChanged(false)
    }
}
