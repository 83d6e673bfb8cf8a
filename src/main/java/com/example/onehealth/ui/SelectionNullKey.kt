/*
 * Key function that ignores its item and always returns null.
 */
package com.example.onehealth.ui

internal object SelectionNullKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {

        return null

    }

}
