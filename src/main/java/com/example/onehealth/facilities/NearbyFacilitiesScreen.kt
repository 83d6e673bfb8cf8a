/*
 * A Compose screen that searches for open care providers of one service type near a location the
 * user has saved. SharedLocationPanel supplies the coordinates, and the search button calls
 * ServiceRepository.nearby on a coroutine. The returned "items" array is kept in state as JSON
 * text. Each recomposition parses that text again and draws one card per provider, with call and
 * directions buttons. Every label switches between the "my" texts and English based on the current
 * language value.
 */
package com.example.onehealth.facilities

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.LocalLanguage
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.location.CareLocation
import com.example.onehealth.ui.SectionCard
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray

@Composable
fun NearbyFacilitiesScreen(service: String = "Hospital") {
    val context = LocalContext.current
    val language = LocalLanguage.current
    // The repository is remembered, so it is built once while the screen stays in the composition,
    // not on every recomposition.
    val repository = remember { ServiceRepository(context) }
    val scope = rememberCoroutineScope()
    var location by remember { mutableStateOf<CareLocation?>(null) }
    // Results are held as JSON text; "[]" parses to an empty array, so no cards are drawn until a
    // search succeeds.
    var itemsJson by remember { mutableStateOf("[]") }
    var error by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // The service is matched by exact string, so the default and any value other than "Pharmacy"
    // or "Laboratory" get the hospital and clinic texts.
    val isPharmacy = service == "Pharmacy"
    val isLaboratory = service == "Laboratory"
    val title = when {
        language == "my" && isPharmacy -> "အနီးဆုံး ဆေးဆိုင်များ"
        language == "my" && isLaboratory -> "အနီးဆုံး ဓာတ်ခွဲခန်းများ"
        language == "my" -> "အနီးဆုံး ဆေးရုံ / ဆေးခန်းများ"
        isPharmacy -> "Nearby Pharmacy / Medical Shop"
        isLaboratory -> "Nearby Laboratory"
        else -> "Nearby Hospital & Clinic"
    }
    val subtitle = when {
        language == "my" && isPharmacy -> "လက်ရှိတည်နေရာအနီးရှိ ဖွင့်ထားသော ဆေးဆိုင်များကို ရှာဖွေပါ"
        language == "my" && isLaboratory -> "လက်ရှိတည်နေရာအနီးရှိ ဓာတ်ခွဲခန်းနှင့် စစ်ဆေးမှုဝန်ဆောင်မှုများကို ရှာဖွေပါ"
        language == "my" -> "လက်ရှိတည်နေရာအနီးရှိ ဆေးရုံနှင့် ဆေးခန်းများကို ရှာဖွေပါ"
        isPharmacy -> "Find open pharmacies and medical shops near your current location"
        isLaboratory -> "Find laboratories and diagnostic services near your current location"
        else -> "Find hospitals and clinics near your current location"
    }
    // Saving a new location resets the results, so cards found for an earlier location never sit
    // under the new one.
    SharedLocationPanel(onSaved = { location = it; itemsJson = "[]" })
    SectionCard(title, subtitle) {
        Button(onClick = { scope.launch { loading = true
            // A missing location is thrown as an exception, so its message reaches error through
            // the generic catch. CancellationException is rethrown first, so leaving the screen
            // cancels the search instead of showing it as an error. An empty array sets a "none
            // found" message, and a non-empty one clears any earlier error. The finally block
            // re-enables the button after success or failure. If the response has no "items" key,
            // getJSONArray throws and its message is shown.
            try { val loc = location ?: throw IllegalStateException(if (language == "my") "တည်နေရာကို အရင်သိမ်းပါ။" else "Save your location first."); itemsJson = repository.nearby(service, loc.lat, loc.lng).getJSONArray("items").toString(); error = if (JSONArray(itemsJson).length() == 0) (if (language == "my") "အနီးအနားတွင် လက်ရှိဖွင့်ထားသော ဝန်ဆောင်မှု မတွေ့ပါ။" else "No open verified provider was found near this location.") else "" } catch (exception: CancellationException) { throw exception } catch (exception: Exception) { error = exception.message.orEmpty() } finally { loading = false } } }, modifier = Modifier.fillMaxWidth(), enabled = !loading) {
            UiText(when {
                language == "my" && isPharmacy -> "အနီးဆုံး ဆေးဆိုင် ရှာရန်"
                language == "my" && isLaboratory -> "အနီးဆုံး ဓာတ်ခွဲခန်း ရှာရန်"
                language == "my" -> "အနီးဆုံး ဆေးရုံ / ဆေးခန်း ရှာရန်"
                isPharmacy -> "Find nearby pharmacy"
                isLaboratory -> "Find nearby laboratory"
                else -> "Find nearby hospital / clinic"
            })
        }
        // The stored text is parsed again here on each recomposition.
        val rows = JSONArray(itemsJson)
        for (i in 0 until rows.length()) {
            val item = rows.getJSONObject(i)
            // optString returns an empty string when the key is absent, which hides the call
            // button below.
            val phone = item.optString("contactPhone")
            Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), tonalElevation = 1.dp) {
                Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    UiText(item.optString("organization_name") + " · " + item.optString("name"), fontWeight = FontWeight.Bold)
                    UiText(item.optString("address"))
                    // Locale.US keeps a dot as the decimal mark, so a distance of 2.345 shows as
                    // "2.3 km". The "Open now" label is the same for every row.
                    UiText(String.format(Locale.US, "%.1f km · %s", item.optDouble("distanceKm"), if (language == "my") "ဖွင့်ထားသည်" else "Open now"), color = Brand.Teal)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // runCatching drops the failure when no app can handle the dial intent, so
                        // the tap does nothing.
                        if (phone.isNotBlank()) OutlinedButton({ runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) } }) { UiIcon(Icons.Outlined.Call); Spacer(Modifier.width(6.dp)); UiText(if (language == "my") "ဖုန်းဆက်ရန်" else "Call") }
                        // The coordinates serve as both the map point and the query. For example,
                        // lat 16.8 and lng 96.15 give "geo:16.8,96.15?q=16.8,96.15".
                        OutlinedButton({ val lat = item.optDouble("lat"); val lng = item.optDouble("lng"); runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng"))) } }) { UiIcon(Icons.Outlined.Navigation); Spacer(Modifier.width(6.dp)); UiText(if (language == "my") "လမ်းညွှန်" else "Directions") }
                    }
                }
            }
        }
        // The error or empty-result message is drawn below any cards.
        if (error.isNotBlank()) UiText(error)
    }
}
