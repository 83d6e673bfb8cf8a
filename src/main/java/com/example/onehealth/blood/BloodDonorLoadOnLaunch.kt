/*
 * Forwards the launch-time donor load to loadBloodDonor, passing the repository, context and every
 * screen state holder through in the same order, so loading at launch behaves exactly like loading
 * on refresh.
 */
package com.example.onehealth.blood

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

suspend fun bloodDonorLoadOnLaunch(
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
