/*
 * Renders one row of a hospital picker inside a lazy list. It looks up the option by index and
 * marks it selected when its code equals selectedCode. It then wraps HospitalPickerItem in a
 * clickable rounded Surface. A click runs a remembered SelectHospitalOption, which reports the
 * code and sets open to false.
 */
package com.example.onehealth.blood

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.onehealth.Brand
import com.example.onehealth.facilities.HospitalOption

internal class HospitalOptionItem(
    private val items: List<HospitalOption>,
    private val selectedCode: String,
    private val onSelect: (String) -> Unit,
    private val open: MutableState<Boolean>,
    private val nearestCode: String,
) {
        @Composable
        fun LazyItemScope.Item(index: Int) {
            // The index must come from a lazy list built over this same items list; an index
            // outside it throws.
            val option = items[index]
            // Selection compares codes, so every option sharing the selected code is drawn as
            // selected.
            val selected = option.code == selectedCode
            // The handler is rebuilt only when onSelect or option changes; open is captured from
            // the composition that built it.
            val onSelectOption = remember(onSelect, option) {
                SelectHospitalOption(
                    onSelect = onSelect,
                    option = option,
                    open = open,
                )
            }
            // Selected rows get a faint teal fill at 8% alpha and a 35% teal border; other rows
            // use the surface color with a light grey border.
            Surface(
                onClick = onSelectOption,
                shape = RoundedCornerShape(15.dp),
                color = if (selected) Brand.teal.copy(alpha = 0.08f) else MaterialTheme.colorScheme.surface,
                border = BorderStroke(
                    1.dp,
                    if (selected) Brand.teal.copy(alpha = 0.35f) else Color(0xFFE2EAEC)
                ),
                modifier = Modifier.fillMaxWidth(),
            ) {
                HospitalPickerItem(
                    selected = selected,
                    option = option,
                    nearestCode = nearestCode,
                )
            }
        }
    }
