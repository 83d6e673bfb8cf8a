package com.example.onehealth.blood

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

// Coroutine body that loads the donor profile into the screen's state holders.
internal class BloodDonorLoader(
    private val repository: BloodRepository,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val data: MutableState<String>,
    private val loaded: MutableState<Boolean>,
    private val group: MutableState<String>,
    private val age: MutableState<String>,
    private val weightUnit: MutableState<String>,
    private val weight: MutableState<String>,
    private val available: MutableState<Boolean>,
    private val consent: MutableState<Boolean>,
    private val lastDonation: MutableLongState,
    private val donationType: MutableState<String>,
    private val identity: MutableState<String>,
    private val message: MutableState<String>
) {
    /**
     * Being an operator lets a coroutine run the load as loader().
     */
    suspend operator fun invoke() {
        // Nine arguments share the type MutableState<String>, so swapping two still compiles but
        // fills the wrong fields. Keep this order matched to loadBloodDonor's parameters.
        loadBloodDonor(repository, context, busy, data, loaded, group, age, weightUnit, weight, available, consent, lastDonation, donationType, identity, message)
    }
}
