package com.example.onehealth.blood

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.location.LocationRepository
import com.example.onehealth.core.location.SavedLocation
import com.example.onehealth.core.location.SharedLocationService
import com.example.onehealth.core.network.userText
import com.example.onehealth.facilities.CareDirectory
import com.example.onehealth.facilities.MasterDirectoryRepository
import com.example.onehealth.requests.MyRequestsOfflineStore
import com.example.onehealth.ui.formatDate
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

// The loaders and small helpers that the blood screens and their actions share.

/** The text shown for a failed blood call. */
fun bloodError(error: Throwable): String = error.userText()

@JvmName("bloodErrorOf")
fun Throwable.bloodError(): String = bloodError(this)

/** An epoch-ms date as the app writes dates; 0 (not set) is blank. */
fun bloodDate(value: Long): String = formatDate(value)

private const val KG_PER_LB = 0.45359237

/** The weight in kg, from pounds when the unit says so; null when it does not parse. */
fun donorWeightKg(weight: String, unit: String): Double? =
    weight.trim().toDoubleOrNull()?.let { if (unit == "lb") it * KG_PER_LB else it }

fun hospitalDistanceLabel(km: Double): String =
    if (km < 1) "${(km * 1000).toInt()} m" else String.format(Locale.US, "%.1f km", km)

/** The server's refusal of a donation report, in Myanmar where the app knows the words. */
fun localizedDonationMessage(message: String, language: String): String =
    if (language == "my" && message.contains("500 m")) "ဆေးရုံမှ ၅၀၀ မီတာအတွင်း မရှိသေးပါ။ ဆေးရုံရောက်မှ ပြန်ကြိုးစားပါ။" else message

/** Asks for the location permission where it is missing, then runs the action, which reports its own failure. */
@Composable
internal fun withLocation(action: () -> Unit): () -> Unit {
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { action() }
    return { permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }
}

@Composable
fun BenefitMini(icon: ImageVector, label: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        UiIcon(icon, null, Modifier.size(22.dp), Brand.red)
        UiText(label, fontSize = 10.sp, textAlign = TextAlign.Center)
    }
}

/** Loads the donor profile into the dashboard's form states; data keeps the whole answer. */
suspend fun loadBloodDonor(
    repository: BloodRepository,
    context: Context,
    busy: MutableState<Boolean>,
    data: MutableState<String>,
    loaded: MutableState<Boolean>,
    group: MutableState<String>,
    age: MutableState<String>,
    weightUnit: MutableState<String>,
    weight: MutableState<String>,
    available: MutableState<Boolean>,
    consent: MutableState<Boolean>,
    lastDonation: MutableLongState,
    donationType: MutableState<String>,
    identity: MutableState<String>,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        val p = repository.profile()
        val details = p.optJSONObject("profileDetails") ?: JSONObject()
        data.value = p.toString()
        group.value = p.optString("blood_group").ifBlank { details.optString("bloodGroup") }
        age.value = p.optInt("age").takeIf { it > 0 }?.toString().orEmpty()
        weightUnit.value = details.optString("weightUnit").ifBlank { "kg" }
        // The stored weight is in kilograms; it is shown in the stored unit.
        weight.value = details.optDouble("weight").takeIf { it > 0 }?.let { String.format(Locale.US, "%.0f", if (weightUnit.value == "lb") it / KG_PER_LB else it) }.orEmpty()
        available.value = p.optInt("available") == 1
        consent.value = p.optBoolean("registered")
        lastDonation.longValue = p.optLong("last_donation")
        donationType.value = details.optString("donationType").ifBlank { "Whole blood" }
        identity.value = p.optString("donorId")
        loaded.value = true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = bloodError(e)
    } finally {
        busy.value = false
    }
}

/** Nearby open requests for this donor; a member not registered as a donor has none to load. */
internal suspend fun loadNearby(
    snapshot: DonorUiSnapshot,
    repository: BloodRepository,
    context: Context,
    nearbyBusy: MutableState<Boolean>,
    nearbyData: MutableState<String?>,
    nearbyMessage: MutableState<String>,
) {
    if (!snapshot.registered) return
    nearbyBusy.value = true
    try {
        nearbyData.value = repository.nearbyRequests().toString()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        nearbyMessage.value = bloodError(e)
    } finally {
        nearbyBusy.value = false
    }
}

/** The donor's offers (or the selected one) and the nearby requests. */
internal suspend fun loadDonorRequests(
    repo: BloodRepository,
    context: Context,
    busy: MutableState<Boolean>,
    selected: MutableState<String>,
    data: MutableState<String>,
    nearbyData: MutableState<String>,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        data.value = (if (selected.value.isBlank()) repo.offers() else repo.offer(selected.value)).toString()
        nearbyData.value = repo.nearbyRequests().toString()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = bloodError(e)
    } finally {
        busy.value = false
    }
}

/** The requester's blood requests, or the selected one, kept offline in My requests' store. */
internal suspend fun loadBloodRequests(
    store: MyRequestsOfflineStore,
    repo: BloodRepository,
    language: String,
    busy: MutableState<Boolean>,
    selectedId: MutableState<String>,
    data: MutableState<String>,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        if (selectedId.value.isBlank()) {
            val items = repo.requests().optJSONArray("items") ?: JSONArray()
            data.value = JSONObject().put("items", store.mergeList("bloodSubmitted", items, "blood")).toString()
        } else {
            val detail = repo.request(selectedId.value)
            store.putDetail("blood", detail)
            data.value = detail.toString()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        store.detail("blood", selectedId.value)?.let { data.value = it.put("_offline", true).toString() }
        message.value = bloodError(e)
    } finally {
        busy.value = false
    }
}

/** Reloads the hospital master from the server; on failure the phone's copy stays. */
suspend fun refreshDirectory(context: Context, directory: MutableState<CareDirectory>, directoryMessage: MutableState<String>) {
    try {
        directory.value = MasterDirectoryRepository(context).refresh()
        directoryMessage.value = ""
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        directoryMessage.value = "Hospital master could not be refreshed. The list on this phone is shown."
    }
}

/** The point hospitals are ranked from: the current position, else the saved location. */
suspend fun refreshHospitalOrigin(
    repository: LocationRepository,
    context: Context,
    hospitalOriginBusy: MutableState<Boolean>,
    hospitalOrigin: MutableState<SavedLocation>,
    hospitalOriginLive: MutableState<Boolean>,
) {
    hospitalOriginBusy.value = true
    try {
        val here = SharedLocationService.current(context)
        hospitalOrigin.value = SavedLocation(here.lat, here.lng, here.township, here.city, here.address, "gps")
        hospitalOriginLive.value = true
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        repository.saved()?.let { hospitalOrigin.value = it }
        hospitalOriginLive.value = false
    } finally {
        hospitalOriginBusy.value = false
    }
}
