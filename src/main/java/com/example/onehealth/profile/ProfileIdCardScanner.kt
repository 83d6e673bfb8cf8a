/*
 * Renders a card that lets a signed-in user photograph or pick an image of an ID card, sends it
 * base64-encoded to a server OCR endpoint, and shows the returned fields for review before passing
 * them to the caller through onApply. The camera path runs permission check, then a temp file in
 * the cache photos folder, then TakePicture, then upload; the document picker goes straight to
 * upload. Consent, busy, message, extracted and the camera file and URI are remembered state
 * shared by the launchers, the upload coroutine and the layout. requestIdCard performs the network
 * call, and IdScanRow draws one label and value line.
 */
package com.example.onehealth.profile

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.LocalLanguage
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.network.ServerConfig
import com.example.onehealth.core.security.SecureBackendPreferences
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Accent colours for the card; the layout mostly uses alpha copies of IdBlue for the background,
 * border and icon tile.
 */
private val IdTeal = Color(0xFF008F7A)
private val IdBlue = Color(0xFF1769AA)
private val IdOrange = Color(0xFFF28A2E)

/**
 * Returns the second string only when the language code is exactly "my"; every other code gets the
 * English text.
 */
private fun idText(language: String, en: String, my: String) = if (language == "my") my else en

@Composable
fun ProfileIdCardScanner(
    onApply: (JSONObject) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val language = LocalLanguage.current
    val scope = rememberCoroutineScope()
    // Remembered so the preferences object is fetched once; signedIn below is recomputed on each
    // recomposition from whatever is stored at that moment.
    val prefs = remember { SecureBackendPreferences.get(context) }
    // Both a non-blank token and a non-blank member are required, and a null read counts as empty,
    // so a missing key means signed out.
    val signedIn = (prefs.getString("token", "") ?: "").isNotBlank() &&
        (prefs.getString("member", "") ?: "").isNotBlank()
    // Consent is never cleared after a scan, so it carries over to later scans until this
    // composable leaves composition.
    var consent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Null means there is nothing to review; the review block and the Apply button appear only
    // while this holds the server's fields object.
    var extracted by remember { mutableStateOf<JSONObject?>(null) }
    // The temp photo and its content URI are held in state because they are created before
    // TakePicture launches and read back in its result callback.
    var cameraFile by remember { mutableStateOf<File?>(null) }
    var cameraUri by remember { mutableStateOf<Uri?>(null) }

    // Starts one OCR round trip. A call made while busy or without consent returns with no effect,
    // which blocks double submissions from quick taps. Clearing extracted first hides any earlier
    // result while the new scan runs.
    fun upload(uri: Uri, originalMime: String) {
        if (busy || !consent) return
        busy = true
        extracted = null
        message = idText(
            language,
            "OneHealth AI is reading the ID card…",
            "OneHealth AI က ID Card ကို ဖတ်နေပါသည်…",
        )
        scope.launch {
            try {
                // originalMime is only the fallback; inside the IO block the resolver's type
                // replaces it when the resolver knows one.
                var mime = originalMime
                // Read the image off the main thread and encode it for the OCR request.
                val base64 = withContext(Dispatchers.IO) {
                    // A null stream is turned into an IOException, so the catch below shows its
                    // message to the user.
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: throw IOException("Unable to read the ID card image.")
                    context.contentResolver.getType(uri)?.let { mime = it }
                    // NO_WRAP keeps the encoded image on one line, with no newlines inside the
                    // JSON string.
                    Base64.encodeToString(bytes, Base64.NO_WRAP)
                }
                // Consent is sent as true, which holds because upload returned early otherwise.
                // The reply must carry a "fields" object, since getJSONObject throws when it is
                // missing and that lands in the catch.
                val response = requestIdCard(signedIn, prefs, context, language, JSONObject()
                    .put("mime", mime)
                    .put("base64", base64)
                    .put("consent", true))
                extracted = response.getJSONObject("fields")
                message = idText(
                    language,
                    "Review the scanned details before applying them.",
                    "Profile သို့ မထည့်မီ ဖတ်ထားသော အချက်အလက်များကို စစ်ဆေးပါ။",
                )
            } catch (error: Exception) {
                // Any exception's own message is shown as is; the localized text is used only when
                // the message is null. Because extracted is still null here, the message is drawn
                // in orange.
                message = error.message ?: idText(
                    language,
                    "ID card scan failed.",
                    "ID Card ဖတ်၍ မရပါ။",
                )
            } finally {
                // Runs after both success and failure: it clears busy and deletes the temp camera
                // photo if one is set, so the captured image is not kept in the cache after the
                // scan.
                busy = false
                cameraFile?.delete()
                cameraFile = null
            }
        }
    }

    // OpenDocument gives null when the user cancels; for a chosen document whose type the resolver
    // can't report, image/jpeg is assumed.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            upload(uri, context.contentResolver.getType(uri) ?: "image/jpeg")
        }
    }
    // TakePicture writes into cameraUri and reports only whether it saved; when it reports false,
    // the temp file is deleted right away.
    val camera = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { saved ->
        if (saved) {
            cameraUri?.let { upload(it, "image/jpeg") }
        } else {
            cameraFile?.delete()
            cameraFile = null
        }
    }
    // Reached only when the camera permission was not yet granted. On grant it prepares the temp
    // file and URI exactly as the Camera button does and opens the camera; on denial it points the
    // user to uploading instead.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // Temp photos go under cacheDir/photos; the authority packageName.photos must name a
            // FileProvider configured to cover that folder, or getUriForFile throws.
            val folder = File(context.cacheDir, "photos").apply { mkdirs() }
            val file = File.createTempFile("profile-id-", ".jpg", folder)
            cameraFile = file
            cameraUri = FileProvider.getUriForFile(
                context, "${context.packageName}.photos", file,
            )
            camera.launch(cameraUri!!)
        } else {
            message = idText(
                language,
                "Camera permission is required. You can upload a photo instead.",
                "Camera ခွင့်ပြုချက်လိုပါသည်။ ဓာတ်ပုံဖိုင်ကိုလည်း တင်နိုင်ပါသည်။",
            )
        }
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = IdBlue.copy(alpha = 0.045f),
        border = BorderStroke(1.dp, IdBlue.copy(alpha = 0.18f)),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .background(IdBlue.copy(alpha = 0.10f), RoundedCornerShape(11.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    UiIcon(Icons.Outlined.DocumentScanner, null, Modifier.size(22.dp), IdBlue)
                }
                Spacer(Modifier.width(9.dp))
                Column(modifier = Modifier.weight(1f)) {
                    UiText(
                        idText(language, "Scan ID Card", "ID Card \u1016\u1010\u103a\u1019\u100a\u103a"),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    UiText(
                        idText(
                            language,
                            "Use the existing OneHealth AI OCR to fill missing profile details.",
                            "လက်ရှိ OneHealth AI OCR ကိုသုံးပြီး Profile မှာ လိုနေသော အချက်အလက်များကို ဖြည့်ပေးမည်။",
                        ),
                        color = Brand.muted,
                        fontSize = 9.5.sp,
                    )
                }
            }

            // The checkbox stays disabled during a scan and while signed out, so consent can't be
            // changed while an upload is in flight.
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(
                    checked = consent,
                    onCheckedChange = { consent = it },
                    enabled = !busy && signedIn,
                )
                UiText(
                    idText(
                        language,
                        "I authorize OneHealth AI to read this ID image for this scan. Review is required before profile update.",
                        "ဤ Scan အတွက် ID ဓာတ်ပုံကို OneHealth AI ဖတ်ရှုရန် ခွင့်ပြုပါသည်။ Profile မပြင်မီ စစ်ဆေးအတည်ပြုရပါမည်။",
                    ),
                    modifier = Modifier.weight(1f),
                    fontSize = 9.5.sp,
                    lineHeight = 13.sp,
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // When the camera permission is already held, this skips the permission launcher
                // and does the same temp-file setup itself before launching the camera.
                OutlinedButton(
                    modifier = Modifier.weight(1f),
                    enabled = signedIn && consent && !busy,
                    onClick = {
                        if (ContextCompat.checkSelfPermission(
                                context, Manifest.permission.CAMERA,
                            ) == PackageManager.PERMISSION_GRANTED) {
                            val folder = File(context.cacheDir, "photos").apply { mkdirs() }
                            val file = File.createTempFile("profile-id-", ".jpg", folder)
                            cameraFile = file
                            cameraUri = FileProvider.getUriForFile(
                                context, "${context.packageName}.photos", file,
                            )
                            camera.launch(cameraUri!!)
                        } else {
                            permission.launch(Manifest.permission.CAMERA)
                        }
                    },
                ) {
                    UiIcon(Icons.Outlined.PhotoCamera, null, Modifier.size(17.dp), IdBlue)
                    Spacer(Modifier.width(5.dp))
                    UiText(idText(language, "Camera", "Camera"), fontSize = 10.sp)
                }
                // Only JPEG and PNG are offered in the picker; the chosen file's real type is read
                // again during upload.
                OutlinedButton(
                    modifier = Modifier.weight(1f),
                    enabled = signedIn && consent && !busy,
                    onClick = {
                        picker.launch(arrayOf("image/jpeg", "image/png"))
                    },
                ) {
                    UiIcon(Icons.Outlined.UploadFile, null, Modifier.size(17.dp), IdBlue)
                    Spacer(Modifier.width(5.dp))
                    UiText(
                        idText(
                            language,
                            "Upload Photo",
                            "ဓာတ်ပုံတင်မည်",
                        ),
                        fontSize = 10.sp,
                    )
                }
            }

            if (busy) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = IdTeal,
                )
            }
            // Shown whenever signed out, alongside the disabled checkbox and buttons.
            if (!signedIn) {
                UiText(
                    idText(
                        language,
                        "Sign in before scanning an ID card.",
                        "ID Card \u1019\u1016\u1010\u103a\u1019\u102e \u1021\u1000\u1031\u102c\u1004\u1037\u103a\u101d\u1004\u103a\u1015\u102b\u104b",
                    ),
                    color = IdOrange,
                    fontSize = 9.sp,
                )
            }
            // Orange marks a message shown with no result and no scan running, such as an error or
            // the permission notice; teal is used while a scan runs or when fields are on screen.
            if (message.isNotBlank()) {
                UiText(
                    message,
                    color = if (extracted == null && !busy) IdOrange else IdTeal,
                    fontSize = 9.5.sp,
                )
            }
            // Each IdScanRow hides itself when optString returns an empty string for a missing
            // key, so only fields the server filled appear.
            extracted?.let { details ->
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                UiText(
                    idText(language, "Scanned information", "ဖတ်ထားသော အချက်အလက်"),
                    fontWeight = FontWeight.Bold,
                    fontSize = 12.sp,
                )
                IdScanRow(idText(language, "Name", "အမည်"), details.optString("fullName"))
                IdScanRow(idText(language, "Father name", "အဖအမည်"), details.optString("fatherName"))
                IdScanRow(idText(language, "Date of birth", "မွေးသက္ကရာဇ်"), details.optString("dob"))
                IdScanRow(idText(language, "Gender", "လိင်"), details.optString("gender"))
                IdScanRow(idText(language, "Blood group", "သွေးအုပ်စု"), details.optString("bloodGroup"))
                IdScanRow(idText(language, "Phone", "ဖုန်း"), details.optString("phone"))
                IdScanRow(idText(language, "Identity number", "မှတ်ပုံတင်အမှတ်"), details.optString("identityNumber"))
                IdScanRow(idText(language, "Address", "လိပ်စာ"), details.optString("address"))
                // Minus one is the default for a missing or non-numeric value, and the row appears
                // only for non-negative values. The value is treated as a fraction: 0.876 times
                // 100 is 87.6, which toInt truncates to 87%.
                val confidence = details.optDouble("confidence", -1.0)
                if (confidence >= 0) {
                    IdScanRow(
                        idText(language, "OCR confidence", "OCR ယုံကြည်မှု"),
                        "${(confidence * 100).toInt()}%",
                    )
                }
                // Every warning string is listed as an orange bullet; a missing or empty array
                // shows nothing.
                val warnings = details.optJSONArray("warnings")
                if (warnings != null && warnings.length() > 0) {
                    for (index in 0 until warnings.length()) {
                        UiText(
                            "• ${warnings.optString(index)}",
                            color = IdOrange,
                            fontSize = 9.sp,
                        )
                    }
                }
                // The details are copied through toString and a fresh parse, so the callback
                // receives its own object; clearing extracted afterwards removes this whole review
                // block.
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        onApply(JSONObject(details.toString()))
                        extracted = null
                        message = idText(
                            language,
                            "Scanned details applied to your profile.",
                            "ဖတ်ထားသော အချက်အလက်များကို Profile သို့ ထည့်ပြီးပါပြီ။",
                        )
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = IdTeal),
                ) {
                    UiIcon(Icons.Outlined.CheckCircle, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    UiText(idText(language, "Apply to Profile", "Profile သို့ ထည့်မည်"))
                }
                UiText(
                    idText(
                        language,
                        "Only missing profile fields are filled; existing values are kept. A blood group without Rh (+/−) is not applied.",
                        "Profile မှာ လိုနေသော အချက်အလက်များကိုသာ ဖြည့်ပြီး ရှိပြီးသား Data ကို မပြောင်းပါ။ Rh (+/−) မပါသော သွေးအုပ်စုကို မထည့်ပါ။",
                    ),
                    color = Brand.muted,
                    fontSize = 8.5.sp,
                    lineHeight = 12.sp,
                )
            }
        }
    }
}

/**
 * Sends the OCR payload with the stored token and a 120-second timeout. When signed out it throws
 * IllegalStateException with a localized message, which upload shows in its catch.
 */
private suspend fun requestIdCard(
    signedIn: Boolean,
    prefs: SharedPreferences,
    context: Context,
    language: String,
    data: JSONObject,
): JSONObject {
    if (!signedIn) {
        throw IllegalStateException(
            idText(
                language,
                "Sign in to OneHealth first.",
                "OneHealth \u1021\u1000\u1031\u102c\u1004\u1037\u103a\u101e\u102d\u102f\u1037 \u1021\u101b\u1004\u103a\u101d\u1004\u103a\u1015\u102b\u104b",
            ),
        )
    }
    val token = prefs.getString("token", "") ?: ""
    val baseUrl = ServerConfig.url(context)

    // Only an IOException from a base URL ending in the tunnel host suffix leads to a second try
    // against a fixed loopback server with the same path, payload and token; other exceptions, and
    // IOExceptions from other hosts, propagate unchanged.
    return try {
        CareApi.request(baseUrl, "/api/profile/id-card/read", data, token, timeoutMs = 120_000)
    } catch (error: IOException) {
        if (!baseUrl.endsWith(".trycloudflare.com")) throw error
        // A failing local fallback reports the original tunnel error.
        try {
            CareApi.request(
                base = "http://127.0.0.1:8787",
                path = "/api/profile/id-card/read",
                data = data,
                token = token,
                timeoutMs = 120_000,
            )
        } catch (fallbackError: IOException) {
            throw error
        }
    }
}

/**
 * Lays out a fixed 104 dp label column and a value column that takes the remaining width; a blank
 * value returns before anything is emitted.
 */
@Composable
private fun IdScanRow(label: String, value: String) {
    if (value.isBlank()) return
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        UiText(
            label,
            modifier = Modifier.width(104.dp),
            color = Brand.muted,
            fontSize = 9.sp,
        )
        UiText(
            value,
            modifier = Modifier.weight(1f),
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
