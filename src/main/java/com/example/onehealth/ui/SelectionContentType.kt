/*
 * Maps a list index to the wrapped lambda's content type for that item.
 */
package com.example.onehealth.ui

internal class SelectionContentType(

    private val contentType: (Any?) -> Any?,

    private val items: List<Any?>,

) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {

        return contentType(items[index])

    }

}
