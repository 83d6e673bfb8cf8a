/*
 * Saves a blood donor profile by copying any saved location into the locally stored donor profile,
 * replaying queued requests, and pushing membership data when a member id is stored. It then
 * reloads the screen state through loadBloodDonor and sets a status message. Any failure other
 * than cancellation becomes a "saved on device" message instead of propagating.
 */
package com.example.onehealth.blood

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.example.onehealth.core.location.LocationRepository
import com.example.onehealth.core.sync.RequestQueue
import com.example.onehealth.profile.MembershipStore
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun saveBloodDonor(
    context: Context,
    repo: BloodRepository,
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
    message: MutableState<String>
) {
    // The busy flag is set before any work and cleared in finally, so it resets on success, on
    // error and on cancellation.
    busy.value = true
    try {
        val saved = LocationRepository(context).saved()
        if (saved != null) {
            // Missing coordinates are written as JSONObject.NULL so the keys stay present, and
            // commit writes synchronously before the queue is drained.
            MembershipStore.local(context).edit().putString(
                "donor_profile",
                MembershipStore.donor(context)
                    .put("township", saved.township).put("city", saved.city)
                    .put("fullAddress", saved.fullAddress).put("locationSource", saved.source)
                    .put("latitude", saved.latitude ?: JSONObject.NULL)
                    .put("longitude", saved.longitude ?: JSONObject.NULL)
                    .toString()
            ).commit()
            if (saved.hasCoordinates) repo.location(saved.latitude!!, saved.longitude!!)
        }
        val queue = RequestQueue(context)
        // Queued requests are resumed and drained before the reload.
        queue.resumeAuthenticated()
        queue.drain()
        if (MembershipStore.backend(context).getString("member", "").isNullOrBlank().not()) {
            // Best effort: a failed push does not stop the save.
            runCatching { MembershipStore.push(context) }
        }
        loadBloodDonor(repo, context, busy, data, loaded, group, age, weightUnit, weight, available, consent, lastDonation, donationType, identity, message)
        // The queue is checked after the reload, and a pending donor request means the save has
        // not yet synced.
        val pending = RequestQueue(context).pendingDonor()
        message.value = if (pending == null) "Donor profile synced." else "Saved on device / Pending Sync"
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        message.value = "Saved on device. Sync will retry when the server is available."
    } finally {
        busy.value = false
    }
}
