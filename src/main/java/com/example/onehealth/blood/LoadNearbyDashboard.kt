package com.example.onehealth.blood

import android.content.Context
import androidx.compose.runtime.MutableState

// Dashboard — reloads nearby requests through loadNearby()

internal suspend fun loadNearbyDashboard(
    snapshot: DonorUiSnapshot,
    repository: BloodRepository,
    context: Context,
    nearbyBusy: MutableState<Boolean>,
    nearbyData: MutableState<String?>,
    nearbyMessage: MutableState<String>,
) = loadNearby(snapshot, repository, context, nearbyBusy, nearbyData, nearbyMessage)
