/*
 * Forwards a refresh-time donor load to loadBloodDonor with the same arguments in the same order
 * as the launch entry point, so a refresh fills the same state holders, including busy and
 * message, as the first load does.
 */
package com.example.onehealth.blood

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

suspend fun bloodDonorLoadOnRefresh(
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
) = loadBloodDonor(repository, context, busy, data, loaded, group, age, weightUnit, weight, available, consent, lastDonation, donationType, identity, message)
