/*
 * Refreshes nearby requests from the current position by reading the shared location, sending it
 * to the repository, reloading the list and then calling onRefresh. nearbyBusy is cleared in every
 * outcome; cancellation is rethrown, and other errors become the message.
 */
package com.example.onehealth.blood

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.onehealth.core.location.SharedLocationService
import java.util.concurrent.CancellationException

internal suspend fun nearbyLocationRefresh(
    context: Context,
    donorRepo: BloodRepository,
    onRefresh: () -> Unit,
    language: String,
    nearbyBusy: MutableState<Boolean>,
    snapshot: DonorUiSnapshot,
    nearbyData: MutableState<String?>,
    nearbyMessage: MutableState<String>
) {
    nearbyBusy.value = true
    try {
        val location = SharedLocationService.current(context)
        donorRepo.location(location.lat, location.lng)
        loadNearby(snapshot, donorRepo, context, nearbyBusy, nearbyData, nearbyMessage)
        onRefresh()
        // Only language "my" gets the Burmese text; any other code gets English.
        nearbyMessage.value = if (language == "my") "လက်ရှိတည်နေရာနဲ့ အနီးအနား Request များ ပြန်ရှာပြီးပါပြီ။" else "Nearby requests refreshed from your current location."
    } catch (e: CancellationException) { throw e } catch (e: Exception) { nearbyMessage.value = bloodError(e) } finally { nearbyBusy.value = false }
}
