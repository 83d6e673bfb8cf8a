/*
 * Click handler for one hospital option. It reports the option's code to onSelect first, then
 * closes the picker by setting open to false.
 */
package com.example.onehealth.blood

import androidx.compose.runtime.MutableState

import com.example.onehealth.facilities.HospitalOption

internal class SelectHospitalOption(
    private val onSelect: (String) -> Unit,
    private val option: HospitalOption,
    private val open: MutableState<Boolean>,
) : Function0<Unit> {
        override fun invoke() {
            onSelect(option.code)
            open.value = false
        }
    }
