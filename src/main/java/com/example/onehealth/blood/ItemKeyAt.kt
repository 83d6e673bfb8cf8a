/*
 * Turns a per-option key function into an index-based key lookup over items; an out-of-range index
 * throws.
 */
package com.example.onehealth.blood

import com.example.onehealth.facilities.HospitalOption

internal class ItemKeyAt(
    private val key: (HospitalOption) -> Any,
    private val items: List<HospitalOption>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
