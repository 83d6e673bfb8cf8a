/*
 * Delegates a donor refresh to loadDonorRequests, passing every repository, context and state
 * argument through unchanged and in order.
 */
package com.example.onehealth.blood

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun bloodDonorReload(repo: BloodRepository, context: Context, busy: MutableState<Boolean>, selected: MutableState<String>, data: MutableState<String>, nearbyData: MutableState<String>, message: MutableState<String>) {
    loadDonorRequests(repo, context, busy, selected, data, nearbyData, message)
}
