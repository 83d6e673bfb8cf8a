/*
 * Accepts a nearby blood request through the repository and shows a message that depends on the
 * role the server assigned, in the chosen language. After a successful accept, it reloads the
 * nearby list and calls the caller's refresh. nearbyBusy is set for the whole call and cleared in
 * finally, so it ends false after success, failure or cancellation.
 */
package com.example.onehealth.blood

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

// Accept button — accepts a nearby request, reloads nearby requests, refreshes dashboard

internal suspend fun acceptNearbyRequest(
    repository: BloodRepository,
    requestId: String,
    language: String,
    onRefresh: () -> Unit,
    nearbyBusy: MutableState<Boolean>,
    nearbyMessage: MutableState<String>,
    snapshot: DonorUiSnapshot,
    context: Context,
    nearbyData: MutableState<String?>,
) {
    nearbyBusy.value = true
    try {
        val accepted = repository.acceptNearby(requestId)
        // A role of "Standby" means the donor was taken as backup; any other or missing role is
        // treated as a normal acceptance.
        val backup = accepted.optString("role") == "Standby"
        nearbyMessage.value =
            if (backup) {
                // When language is "my" the localized text is used; any other language value gets
                // the English text.
                if (language == "my") "Backup Donor \u1021\u1016\u103c\u1005\u103a \u101c\u1000\u103a\u1001\u1036\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e\u104b \u1021\u1001\u102f\u1006\u1031\u1038\u101b\u102f\u1036\u1019\u101e\u103d\u102c\u1038\u101e\u1031\u1038\u1015\u102b\u1014\u103e\u1004\u1037\u103a\u104b Primary Donor \u1019\u101c\u102c\u1014\u102d\u102f\u1004\u103a\u1015\u102b\u1000 Notification \u1015\u102d\u102f\u1037\u1015\u103c\u102e\u1038 Primary \u1021\u1016\u103c\u1005\u103a \u1015\u103c\u1031\u102c\u1004\u103a\u1038\u1015\u1031\u1038\u1015\u102b\u1019\u100a\u103a\u104b"
                else "Accepted as backup donor. Please wait and do not travel yet. If the primary donor cannot continue, OneHealth will notify you and promote you to primary."
            } else {
                if (language == "my") "Request \u1000\u102d\u102f \u101c\u1000\u103a\u1001\u1036\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e\u104b \u1021\u1031\u102c\u1000\u103a\u1000 \u201c\u101c\u103e\u1030\u1012\u102b\u1014\u103a\u1038\u1019\u103e\u102f \u1006\u1000\u103a\u101c\u102f\u1015\u103a\u1019\u100a\u103a\u201d \u1000\u102d\u102f\u1014\u103e\u102d\u1015\u103a\u1015\u103c\u102e\u1038 \u1006\u1031\u1038\u101b\u102f\u1036\u101e\u102d\u102f\u1037\u101e\u103d\u102c\u1038\u1019\u100a\u1037\u103a\u1021\u1006\u1004\u1037\u103a\u1000\u102d\u102f \u1006\u1000\u103a\u101c\u102f\u1015\u103a\u1015\u102b\u104b"
                else "Request accepted. Tap “Continue Donation” below to continue the hospital donation flow."
            }
        // The reload runs only after acceptNearby returns, so a failed accept skips both the
        // reload and onRefresh.
        loadNearby(snapshot, repository, context, nearbyBusy, nearbyData, nearbyMessage)
        onRefresh()
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that the catch below does not turn coroutine cancellation
        // into an error message.
        throw error
    } catch (error: Exception) {
        // A failure in loadNearby or onRefresh also lands here and replaces the success message
        // already shown.
        nearbyMessage.value = error.bloodError()
    } finally {
        nearbyBusy.value = false
    }
}
