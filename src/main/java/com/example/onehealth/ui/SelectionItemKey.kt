/*
 * Maps a list index to the key that the wrapped lambda derives from that item.
 */
package com.example.onehealth.ui

internal class SelectionItemKey(

    private val key: (Any?) -> Any?,

    private val items: List<Any?>,

) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {

        return key(items[index])

    }

}
