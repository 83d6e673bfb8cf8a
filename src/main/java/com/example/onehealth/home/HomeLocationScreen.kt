package com.example.onehealth.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.location.LocationRepository
import com.example.onehealth.core.location.SavedLocation
import com.example.onehealth.core.location.SharedLocationService
import com.example.onehealth.facilities.CareDirectory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The home location picker the dashboard's location chip opens: the device's position, or a town
 * searched in the care directory, with city and address. Saving keeps it in LocationRepository,
 * which the regional banners follow.
 */
@Composable
fun HomeLocationScreen(onBack: () -> Unit, onSaved: (SavedLocation) -> Unit) {
    val context = LocalContext.current
    val directory = remember { CareDirectory(context) }
    val scope = rememberCoroutineScope()
    val saved = remember { LocationRepository(context).saved() }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // A GPS fix waiting to be saved; typing a different city drops its coordinates.
    val pending = remember { mutableStateOf(saved) }
    val township = remember { mutableStateOf<String?>(saved?.township) }
    val city = remember { mutableStateOf<String?>(saved?.city) }
    val address = remember { mutableStateOf<String?>(saved?.address) }
    val region = remember { mutableStateOf<String?>(saved?.region) }
    var manual by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    BackHandler(onBack = onBack)

    fun useGps() = scope.launch {
        locateHomeLocation(
            { ctx -> SharedLocationService.current(ctx).let { SavedLocation(it.lat, it.lng, it.township, it.city, it.address, "gps") } },
            context, directory, busy, message, pending, township, city, address, region,
        )
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) useGps() else message.value = "Location permission is needed to use GPS."
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsHomeLocationScreen.backIcon)
            UiText("Set your location", color = Brand.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Button(
            onClick = {
                if (hasLocationPermission(context)) useGps()
                else permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) { UiText("Use current GPS") }
        OutlinedButton(onClick = { manual = !manual }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsHomeLocationScreen.searchManuallyButtonContent)
        if (manual) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().testTag("home-location-search"),
                leadingIcon = ComposableSingletonsHomeLocationScreen.searchIcon,
                placeholder = ComposableSingletonsHomeLocationScreen.searchOptionsPlaceholder,
                singleLine = true,
            )
            // Towns of every region whose name holds the query; picking one fills township, city and
            // region and drops any GPS fix.
            val towns = directory.regions.flatMap { r -> directory.towns(r).map { it to r } }
                .filter { query.isNotBlank() && it.first.contains(query.trim(), ignoreCase = true) }
                .take(8)
            towns.forEach { (town, townRegion) ->
                UiText(
                    "$town, $townRegion",
                    Modifier.fillMaxWidth().clickable {
                        township.value = town
                        city.value = town
                        region.value = townRegion
                        pending.value = null
                        manual = false
                        query = ""
                    }.padding(vertical = 8.dp),
                    color = Brand.ink,
                )
            }
        }
        OutlinedTextField(
            value = city.value.orEmpty(),
            onValueChange = {
                city.value = it
                pending.value = null
                region.value = directory.regionFor(it.trim())
            },
            modifier = Modifier.fillMaxWidth().testTag("home-location-city"),
            label = ComposableSingletonsHomeLocationScreen.cityLabel,
            placeholder = ComposableSingletonsHomeLocationScreen.cityPlaceholder,
            singleLine = true,
        )
        OutlinedTextField(
            value = address.value.orEmpty(),
            onValueChange = { address.value = it },
            modifier = Modifier.fillMaxWidth().testTag("home-location-address"),
            label = ComposableSingletonsHomeLocationScreen.fullAddressLabel,
            placeholder = ComposableSingletonsHomeLocationScreen.fullAddressPlaceholder,
        )
        OutlinedButton(
            onClick = {
                val fix = pending.value?.takeIf { it.hasCoordinates }
                val place = if (fix != null) "${fix.latitude},${fix.longitude}" else "0,0?q=" + Uri.encode(listOf(address.value, city.value).filterNot { it.isNullOrBlank() }.joinToString(", "))
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$place")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    .onFailure { message.value = "No map app is available." }
            },
            enabled = pending.value?.hasCoordinates == true || !city.value.isNullOrBlank(),
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsHomeLocationScreen.viewOnMapButtonContent,
        )
        message.value?.takeIf { it.isNotBlank() }?.let { UiText(it, color = Brand.muted, fontSize = 12.sp) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End)) {
            TextButton(onClick = onBack, content = ComposableSingletonsHomeLocationScreen.cancelButtonContent)
            Button(
                onClick = {
                    val fix = pending.value
                    val location = SavedLocation(
                        fix?.latitude, fix?.longitude, township.value.orEmpty().trim(), city.value.orEmpty().trim(),
                        address.value.orEmpty().trim(), fix?.source ?: "manual", region.value.orEmpty(),
                    )
                    runCatching { LocationRepository(context).save(location) }
                        .onSuccess { onSaved(location) }
                        .onFailure { message.value = it.message.orEmpty() }
                },
                enabled = !busy.value && !city.value.isNullOrBlank(),
                modifier = Modifier.testTag("home-location-save"),
                content = ComposableSingletonsHomeLocationScreen.saveLocationButtonContent,
            )
        }
    }
}

private fun hasLocationPermission(context: Context) =
    listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

/**
 * Takes the device's position through acquire and fills the picker from it; the region comes from
 * the directory by township, then by city, when the fix names none. A failure shows as message.
 */
internal suspend fun locate(
    acquire: suspend (Context) -> SavedLocation,
    context: Context,
    directory: CareDirectory,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    pending: MutableState<SavedLocation?>,
    township: MutableState<String?>,
    city: MutableState<String?>,
    address: MutableState<String?>,
    region: MutableState<String?>,
) {
    busy.value = true
    message.value = null
    try {
        val found = acquire(context)
        pending.value = found
        township.value = found.township
        city.value = found.city
        address.value = found.address
        region.value = found.region.ifBlank { directory.regionFor(found.township).ifBlank { directory.regionFor(found.city) } }
        message.value = "Location detected. Save to use it for nearby services."
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = e.message.orEmpty()
    } finally {
        busy.value = false
    }
}
