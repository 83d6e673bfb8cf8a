package com.example.onehealth.blood

import android.content.Context

/**
 * Passes every state straight through to loadBloodDonor in the same order. The arguments are
 * positional, so this list must stay in step with loadBloodDonor's parameters.
 */
internal suspend fun donorDataLoad(
    repository: BloodRepository,
    context: Context,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    data: androidx.compose.runtime.MutableState<String>,
    loaded: androidx.compose.runtime.MutableState<Boolean>,
    group: androidx.compose.runtime.MutableState<String>,
    age: androidx.compose.runtime.MutableState<String>,
    weightUnit: androidx.compose.runtime.MutableState<String>,
    weight: androidx.compose.runtime.MutableState<String>,
    available: androidx.compose.runtime.MutableState<Boolean>,
    consent: androidx.compose.runtime.MutableState<Boolean>,
    lastDonation: androidx.compose.runtime.MutableLongState,
    donationType: androidx.compose.runtime.MutableState<String>,
    identity: androidx.compose.runtime.MutableState<String>,
    message: androidx.compose.runtime.MutableState<String>,
) = loadBloodDonor(repository, context, busy, data, loaded, group, age, weightUnit, weight, available, consent, lastDonation, donationType, identity, message)
