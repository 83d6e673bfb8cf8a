package com.example.onehealth.blood

import org.json.JSONObject

// Comparator sorting certificates by issued descending

internal class IssuedDescendingComparator : Comparator<JSONObject> {

    /**
     * Comparing b before a puts newest first; a missing "issued" reads as 0 and sorts last.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int =

        b.optLong("issued").compareTo(a.optLong("issued"))

}
