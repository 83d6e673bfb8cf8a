package com.example.onehealth.emergency

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        onError(invalid(my))
    } finally {
        // Clears the reading flag on both success and failure.
        reading.value = false
    }
}

/** A vehicle's login as its QR holds it: the fleet's credential text, {"type":"onehealth-vehicle","username","password"}. */
data class VehicleQrCredential(val username: String, val password: String)

/** The credential in a vehicle login QR's text; anything else throws. */
fun parseVehicleQr(text: String): VehicleQrCredential {
    val json = runCatching { JSONObject(text.trim()) }.getOrNull()
    val username = json?.optString("username").orEmpty().trim()
    val password = json?.optString("password").orEmpty()
    require(json?.optString("type") == "onehealth-vehicle" && username.isNotBlank() && password.isNotBlank()) { "Not a OneHealth vehicle login QR" }
    return VehicleQrCredential(username, password)
}

/** Decodes the QR code in the picked image (ZXing) and reads the vehicle credential from it. */
fun readVehicleQr(context: Context, uri: Uri): VehicleQrCredential {
    val bitmap = context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
        ?: throw IllegalArgumentException("The image could not be read")
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    val result = MultiFormatReader().decode(
        BinaryBitmap(HybridBinarizer(source)),
        mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER to true),
    )
    return parseVehicleQr(result.text)
}
