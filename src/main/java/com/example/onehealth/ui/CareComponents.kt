/*
 * Reusable Compose pieces for care screens: card containers, length-capped text entries, an inline
 * option picker with search, full-width buttons, status pills, label/value details, a step
 * indicator, and date or date-time pickers built on platform dialogs. Data flows one way: callers
 * pass the current value in, and each component reports changes through a lambda without storing
 * the chosen value itself. Selection keeps only its open/closed flag and search text in remembered
 * state. DateSelection starts a Calendar from the current value, limits the dialog by its future
 * flag, can chain a time dialog, and reports epoch millis. It then shows that value through
 * formatDate.
 */
package com.example.onehealth.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.widget.DatePicker
import android.widget.TimePicker
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.LocalLanguage
import com.example.onehealth.core.i18n.LocalTranslations
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.i18n.isLocationLabel
import com.example.onehealth.core.i18n.localized
import com.example.onehealth.core.i18n.localizedLocation
import com.example.onehealth.core.i18n.translateText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Card with an icon tile, a title, an optional subtitle, and caller content below them. The
 * defaults chain accent to color to tint, and only tint is used: it colours the icon and, at 9%
 * alpha, the tile behind it.
 */
@Composable
fun SectionCard(
    title: String,
    subtitle: String = "",
    icon: ImageVector = Icons.Outlined.Info,
    accent: Color = Brand.teal,
    color: Color = accent, tint: Color = color,
    content: @Composable ColumnScope.() -> Unit
) {
    // Flat tonal elevation with a 1dp shadow and an outline border marks the card edge.
    Surface(
        shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp, shadowElevation = 1.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(
            Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(
                    Modifier.size(40.dp).background(tint.copy(alpha = 0.09f), RoundedCornerShape(13.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    UiIcon(
                        icon,
                        null,
                        Modifier.size(22.dp),
                        tint
                    )
                }
                // weight(1f) gives the text column all the row width left after the 40dp tile.
                Column(Modifier.weight(1f)) {
                    UiText(
                        title,
                        color = Brand.ink, fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // isNotBlank hides the subtitle line when it is empty and also when it holds
                    // only whitespace.
                    if (subtitle.isNotBlank()) UiText(subtitle, color = Brand.muted, fontSize = 12.sp)
                }
            }
            // content runs in the inner Column's scope, so the caller's children get the same 16dp
            // spacing as the header row.
            content()
        }
    }
}

/**
 * The keyboard parameters chain as defaults (type to keyboard to keyboardType), and only
 * keyboardType reaches the field. singleLine defaults to the opposite of multiline, and multi-line
 * fields start three lines tall.
 */
@Composable
fun Entry(
    label: String, value: String, onChange: (String) -> Unit, error: String? = null,
    type: KeyboardType = KeyboardType.Text, multiline: Boolean = false,
    keyboard: KeyboardType = type, keyboardType: KeyboardType = keyboard, singleLine: Boolean = !multiline
) {
    // Input is cut to a fixed length: longer for multi-line fields.
    val maxChars = if (multiline) 500 else 100
    // onChange receives the cut text. For example, pasting 120 characters into a single-line field
    // passes only the first 100 to onChange. What shows depends on the value the caller feeds
    // back.
    AppTextField(
        value = value,
        onValueChange = { onChange(it.take(maxChars)) },
        modifier = Modifier.fillMaxWidth(),
        label = { UiText(label) },
        isError = error != null,
        supportingText = if (error != null) {
            { UiText(error) }
        } else null,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        minLines = if (multiline) 3 else 1,
        shape = RoundedCornerShape(14.dp)
    )
}

/**
 * Picker that opens as an inline panel below the field, not as a popup. The onSelect and
 * onSelected defaults chain, and only onSelected is ever called.
 */
@Composable
fun Selection(
    label: String,
    value: String,
    options: List<String>,
    onSelect: (String) -> Unit = {},
    error: String? = null,
    enabled: Boolean = true,
    onSelected: (String) -> Unit = onSelect
) {
    // Both flags live in remembered state for this call site, so a change of value from outside
    // does not close or reset them.
    var expanded by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // While the panel is open, the back gesture only closes it and does not leave the screen.
    BackHandler(enabled = expanded) { expanded = false }
    Column {
        Surface(
            onClick = {
                if (enabled) {
                    // The query is cleared on each opening, so an earlier search cannot hide
                    // options next time.
                    query = ""
                    expanded = true
                }
            }, enabled = enabled, shape = RoundedCornerShape(14.dp),
            color = if (enabled) MaterialTheme.colorScheme.surface else Brand.background,
            border = BorderStroke(
                1.dp,
                if (error != null) MaterialTheme.colorScheme.error else Color(0xFFBBCACF)
            )
        ) {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    UiText(
                        label,
                        color = Brand.muted,
                        fontSize = 11.sp
                    )
                    // A blank value shows a muted "Select" placeholder instead of empty space.
                    UiText(
                        value.ifBlank { "Select" },
                        color = if (value.isBlank()) Brand.muted else Brand.ink,
                        fontSize = 15.sp
                    )
                }
                UiIcon(
                    Icons.Outlined.ExpandMore, "Choose $label", tint = Brand.muted
                )
            }
        }
        // Any non-null error, even an empty one, also turns the border to the error colour.
        if (error != null) UiText(
            error, modifier = Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp
        )
    }
    // The open panel has a fixed 300dp height, and the list inside takes whatever the search field
    // and Cancel button leave.
    if (expanded) {
        Surface(
            modifier = Modifier.fillMaxWidth().height(300.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, Brand.teal.copy(alpha = 0.30f))
        ) {
            Column(
                modifier = Modifier.padding(12.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Long lists get a search field
                if (options.size > 6) AppTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { UiText("Search") },
                    leadingIcon = { UiIcon(Icons.Outlined.Search, "Search", tint = Brand.muted) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    singleLine = true
                )
                // With six or fewer options no search field is shown, and the query stays empty
                // from opening, so every option passes the filter below.
                val lang = LocalLanguage.current
                val tx = LocalTranslations.current
                // An option is kept if its raw text or its translation in the current language
                // contains the query, ignoring case. An empty query matches everything because
                // every string contains "".
                val filteredOptions = options.filter {
                    it.contains(query, ignoreCase = true) || translateText(it, lang, tx).contains(query, ignoreCase = true)
                }
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f)
                ) {
                    // selected compares the raw option with value, so the highlight and check mark
                    // appear only when value equals one of the raw option strings.
                    items(filteredOptions) { option ->
                        val selected = option == value
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .background(if (selected) Brand.teal.copy(alpha = 0.10f) else Color.Transparent)
                                .clickable {
                                    // The choice is reported before the panel closes.
                                    onSelected(option)
                                    expanded = false
                                }.padding(horizontal = 14.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            UiText(
                                option,
                                modifier = Modifier.weight(1f),
                                color = if (selected) Brand.tealDark else Brand.ink,
                                fontSize = 15.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                            )
                            if (selected) UiIcon(
                                Icons.Outlined.Check, null, tint = Brand.teal
                            )
                        }
                        HorizontalDivider(color = Color(0xFFE9EDF2))
                    }
                    // An empty filter result shows a single "No options found" row instead of a
                    // blank list.
                    if (filteredOptions.isEmpty()) {
                        item {
                            Box(
                                Modifier.fillMaxWidth().padding(20.dp),
                                contentAlignment = Alignment.Center
                            ) { UiText(
                                "No options found",
                                color = Brand.muted
                            ) }
                        }
                    }
                }
                // Cancel closes the panel without calling onSelected.
                TextButton(onClick = { expanded = false }) { UiText(
                    "Cancel"
                ) }
            }
        }
    }
}

/**
 * Full-width button at least 54dp tall, filled with accent; the disabled look uses the
 * ButtonDefaults colours.
 */
@Composable
fun CareButton(label: String, accent: Color = Brand.teal, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
        enabled = enabled, shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = accent)
    ) { UiText(label, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
}

/**
 * Rounded label drawn in accent on a 9% alpha accent background.
 */
@Composable
fun StatusPill(text: String, accent: Color = Brand.teal) {
    Surface(shape = CircleShape, color = accent.copy(alpha = 0.09f)) {
        UiText(
            text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            color = accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Label/value pair. A blank value becomes localized "Not added", and a value under a location
 * label goes through localizedLocation. Any other value is shown as passed.
 */
@Composable
fun Detail(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        UiText(label, color = Brand.muted, fontSize = 11.sp)
        // Blank is checked first, so a blank value under a location label still reads "Not added".
        val translatedValue = if (value.isBlank()) localized("Not added")
                              else if (isLocationLabel(label)) localizedLocation(value)
                              else value
        // The value is already localized here
        UiText(
            translatedValue,
            color = Brand.ink,
            fontSize = 15.sp,
            translate = false
        )
    }
}

/**
 * current is a zero-based step index. Steps up to and including current get filled accent circles,
 * and earlier steps show a tick instead of their number. For example, current = 1 with three
 * labels gives a filled "✓", a filled "2" and a grey "3", and only the second label is in accent.
 */
@Composable
fun StageIndicator(current: Int, labels: List<String>, accent: Color = Brand.teal) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
        // Each step gets an equal share of the row width.
        labels.forEachIndexed { index, label ->
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    Modifier.size(32.dp)
                        .background(if (index <= current) accent else Color(0xFFE6ECEE), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    UiText(
                        if (index < current) "✓" else "${index + 1}",
                        color = if (index <= current) Color.White else Brand.muted,
                        fontWeight = FontWeight.Bold
                    )
                }
                UiText(
                    label,
                    color = if (index == current) accent else Brand.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * 0 means "no date" and yields an empty string. The second positional argument is includeTime,
 * which feeds withTime. Locale.ENGLISH fixes the month abbreviations, and a new formatter is built
 * on each call in the default time zone.
 */
fun formatDate(value: Long, includeTime: Boolean = false, withTime: Boolean = includeTime): String =
    if (value == 0L) "" else SimpleDateFormat(if (withTime) "dd MMM yyyy • HH:mm" else "dd MMM yyyy", Locale.ENGLISH).format(value)

/**
 * Button that opens a date dialog, then a time dialog when withTime is set, and passes the result
 * in epoch millis to onSelect. future bounds the dialog from now onward, optionally up to
 * maxFutureDays ahead; otherwise it bounds the dialog at now.
 */
@Composable
fun DateSelection(
    label: String,
    value: Long,
    future: Boolean,
    withTime: Boolean = false,
    error: String? = null,
    maxFutureDays: Int? = null,
    onDateSelected: (Long) -> Unit = {},
    onSelect: (Long) -> Unit = onDateSelected
) {
    // The dialog theme follows the app's dark-theme setting, not the platform's own.
    val darkTheme = LocalDarkTheme.current
    val context = LocalContext.current
    // The lambda is rebuilt on each recomposition, so it reads the latest value. The Calendar
    // starts at today, or at value when it is set, and the dialog opens on that date.
    val openPicker = {
        val cal = Calendar.getInstance()
        if (value != 0L) cal.timeInMillis = value
        
        val themeId = if (darkTheme) {
            android.R.style.Theme_Material_Dialog_Alert
        } else {
            android.R.style.Theme_Material_Light_Dialog_Alert
        }
        
        val datePickerDialog = DatePickerDialog(
            context,
            themeId,
            { _: DatePicker, year: Int, month: Int, dayOfMonth: Int ->
                cal.set(year, month, dayOfMonth, 0, 0, 0)
                // The time fields are zeroed so a date-only pick resolves to local midnight of the
                // chosen day.
                cal.set(Calendar.MILLISECOND, 0)
                
                // In time mode, onSelect fires only from the time dialog, so dismissing that
                // dialog reports nothing.
                if (withTime) {
                    // The time dialog always opens at 12:00 in 24-hour mode, whatever time value
                    // held before.
                    val timePickerDialog = TimePickerDialog(
                        context,
                        themeId,
                        { _: TimePicker, hour: Int, minute: Int ->
                            cal.set(Calendar.HOUR_OF_DAY, hour)
                            cal.set(Calendar.MINUTE, minute)
                            onSelect(cal.timeInMillis)
                        },
                        12, 0, true
                    )
                    timePickerDialog.show()
                } else {
                    onSelect(cal.timeInMillis)
                }
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        )
        
        if (future) {
            val now = System.currentTimeMillis()
            // minDate is the current instant, so today stays selectable and earlier days are
            // blocked.
            datePickerDialog.datePicker.minDate = now
            if (maxFutureDays != null) {
                // The Long factors keep the product from overflowing Int. For example, 30 days is
                // 2,592,000,000 ms, above Int.MAX_VALUE (2,147,483,647).
                datePickerDialog.datePicker.maxDate = now + maxFutureDays * 24L * 60L * 60L * 1000L
            }
        } else {
            // For past dates only the upper bound is set, so any earlier date can be chosen.
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
        }
        datePickerDialog.show()
    }
    Column {
        OutlinedButton(
            onClick = { openPicker() }, modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
            shape = RoundedCornerShape(14.dp)
        ) {
            UiIcon(
                Icons.Outlined.CalendarMonth,
                null
            )
            Spacer(Modifier.width(10.dp))
            // Until a date is chosen the button shows the label; afterwards it shows the formatted
            // date, with the time in time mode.
            UiText(
                if (value == 0L) label else formatDate(value, withTime),
                modifier = Modifier.weight(1f)
            )
        }
        if (error != null) UiText(
            error,
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp
        )
    }
}
