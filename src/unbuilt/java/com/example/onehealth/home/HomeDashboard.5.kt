package com.example.onehealth.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

// Decoration of the search field: search icon, placeholder while the query is empty,
// the text field itself, and a clear button while a query is entered.
@Composable
private fun SearchFieldInnerContent(
    queryDelegate: MutableState<String>,
    innerTextField: @Composable () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 7.7.dp),
        horizontalArrangement = Arrangement.spacedBy(4.62.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        UiIcon(Icons.Outlined.Search, null, Modifier.size(12.32.dp), Brand.muted)
        // Weight 1f gives this area all the width left after the icons, which keeps the clear
        // button at the end of the row.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterStart
        ) {
            if (queryText(queryDelegate).isEmpty()) {
                UiText(
                    text = "Search services...",
                    color = Brand.muted,
                    fontSize = 9.24.sp
                )
            }
            // Drawn after the placeholder so the text field sits on top of it in the Box, with
            // both starting at the same left edge.
            innerTextField()
        }
        // The clear button appears only while a query is entered, so the text area narrows once
        // typing starts.
        if (queryText(queryDelegate).isNotEmpty()) {
            IconButton(
                onClick = { clearSearchQuery(queryDelegate) },
                modifier = Modifier.size(18.48.dp),
                content = { UiIcon(Icons.Outlined.Close, null, Modifier.size(11.dp), Brand.muted) }
            )
        }
    }
}

/**
 * An empty query makes both checks above show the placeholder again and drop the clear button.
 */
private fun clearSearchQuery(queryDelegate: MutableState<String>) {
    setQueryText(queryDelegate, "")
}
