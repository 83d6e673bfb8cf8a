package com.example.onehealth.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

@Composable
fun SuggestionList(
    suggestions: List<String>,
    query: MutableState<String>,
    navigate: (String) -> Unit
) {
    // Normal vertical layout with a max height so the suggestion list
    // cannot grow too tall; longer lists scroll.
    Column(
        modifier = Modifier
            .heightIn(max = 215.6.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // An empty list shows this hint instead of rows. It still sits inside the height-capped
        // scroll column.
        if (suggestions.isEmpty()) {
            UiText("No matching services. Try another search.", Modifier.padding(9.24.dp))
        }
        // Tapping a row clears the query before navigating. The suggestion's own text is passed as
        // the navigation key.
        suggestions.forEach { suggestion ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { query.value = ""; navigate(suggestion) }
                    .padding(9.24.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both icons have no content description because the row's text already says what
                // it is.
                UiIcon(Icons.Outlined.Search, null, Modifier.size(15.4.dp), Brand.teal)
                Column(modifier = Modifier.weight(1f).padding(horizontal = 7.7.dp)) {
                    UiText(suggestion, fontSize = 10.78.sp)
                    // The caption is "Lab services" only when the suggestion is exactly
                    // "Laboratory". Any other text, including case variants, gets "OneHealth
                    // services".
                    UiText(
                        if (suggestion == "Laboratory") "Lab services" else "OneHealth services",
                        color = Brand.muted,
                        fontSize = 10.78.sp,
                        lineHeight = 16.94.sp
                    )
                }
                UiIcon(Icons.Outlined.ChevronRight, null)
            }
        }
    }
}

// The regional greeting and the top banner share these small state
// helpers so their reads and writes stay in one place.
private fun isRegionalGreetingShown(state: MutableState<Boolean>): Boolean = state.value
private fun setRegionalGreetingShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun currentBannerCaption(state: MutableState<ScheduledRegionalBanner?>): ScheduledRegionalBanner? =
    state.value
private fun setCurrentBannerCaption(
    state: MutableState<ScheduledRegionalBanner?>,
    caption: ScheduledRegionalBanner?
) {
    state.value = caption
}

/** Updates whether the regional greeting is shown. */
fun onRegionalGreetingToggled(showRegionalGreeting: MutableState<Boolean>, enabled: Boolean) {
    setRegionalGreetingShown(showRegionalGreeting, enabled)
}

/** Updates the banner currently on screen. */
fun onBannerChanged(
    currentBannerCaption: MutableState<ScheduledRegionalBanner?>,
    caption: ScheduledRegionalBanner?
) {
    // Passing null clears the current banner.
    setCurrentBannerCaption(currentBannerCaption, caption)
}

fun openService(navigate: (String) -> Unit, service: HomeService) {
    // The title is the navigation key, so renaming a service changes where it navigates.
    navigate(service.title)
}
