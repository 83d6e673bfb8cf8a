/*
 * Content-type function that gives every hospital option the same null content type.
 */
package com.example.onehealth.blood

import com.example.onehealth.facilities.HospitalOption

internal object NullContentType : (HospitalOption) -> Any? {
    override fun invoke(item: HospitalOption): Any? = null
}
