/*
 * Holds a field's focus requester and view, with a mutable placement flag and position.
 */
package com.example.onehealth.ui

import android.view.View
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset

internal class FormField(

    val requester: FocusRequester,

    val view: View,

) {

    var placed = false

    var position = Offset.Zero

}
