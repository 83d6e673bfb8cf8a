/*
 * Draws one row of a selection list for the item at a given index: the option text, tinted and
 * check-marked when it equals value, and then a divider. Clicking the row passes the option to
 * onSelect and then sets expanded to false.
 */
package com.example.onehealth.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

internal class SelectionItem(

    private val items: List<Any?>,

    private val onSelect: (String) -> Unit,

    private val expanded: MutableState<Boolean>,

    private val value: String,

) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {

        // Items must hold Strings, because any other element makes this cast throw
        // ClassCastException.
        val option = items[index] as String

        Row(

            Modifier

                .fillMaxWidth()

                .clickable {

                    onSelect(option)

                    // Each pick closes the list by clearing the expanded state that is shared with
                    // the caller.
                    expanded.value = false

                }

                .padding(horizontal = 4.dp, vertical = 9.dp),

            verticalAlignment = Alignment.CenterVertically,

        ) {

            UiText(

                option,

                Modifier.weight(1f),

                color = if (value == option) Brand.teal else Brand.ink,

            )

            // The row is compared with the value fixed at construction, so the check mark moves
            // only when a SelectionItem is built with a new value.
            if (value == option) {

                UiIcon(Icons.Outlined.Check, null, tint = Brand.teal)

            }

        }

        HorizontalDivider(color = Brand.background)

    }

}
