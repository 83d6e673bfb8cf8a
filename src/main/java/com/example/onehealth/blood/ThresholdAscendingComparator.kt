package com.example.onehealth.blood

import org.json.JSONObject

// Comparator sorting levels by threshold ascending

internal class ThresholdAscendingComparator : Comparator<JSONObject> {

    /**
     * A missing "threshold" reads as 0, so such levels sort before all positive thresholds.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int =

        a.optInt("threshold").compareTo(b.optInt("threshold"))

}
