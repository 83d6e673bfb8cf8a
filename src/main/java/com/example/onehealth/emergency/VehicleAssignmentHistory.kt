/*
 * Renders a vehicle's assignment history from a JSON array as a back button, three summary counts,
 * status filter chips and one expandable card per record. The array is turned into JSONObjects on
 * each recomposition, and one remembered filter string decides which cards appear, while the
 * counts always use every record. Each card holds its own expanded flag, keyed by the record id.
 * The parts are emitted one after another with no enclosing container, so the caller's layout
 * decides how they stack. Every label goes through label, which picks the Myanmar text when the
 * current language is "my" and the English text otherwise.
 */
package com.example.onehealth.emergency

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.onehealth.core.i18n.LocalLanguage

import java.text.DateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun VehicleAssignmentHistory(items: JSONArray, onBack: () -> Unit) {
    // Read once per composition, this flag drives every label call and the date locale further
    // down.
    val my = LocalLanguage.current == "my"
    // optJSONObject gives null for entries that are not objects, so mapNotNull drops them and
    // records can be shorter than items.length().
    val records = (0 until items.length()).mapNotNull { items.optJSONObject(it) }
    // Only the chips below set this, to "ALL", "COMPLETED" or "CANCELLED"; remember keeps it
    // across recompositions but not across a recreated activity.
    var filter by remember { mutableStateOf("ALL") }
    val teal = Color(0xFF008E81)
    val ink = Color(0xFF123E4A)
    val shape = RoundedCornerShape(14.dp)

    OutlinedButton(onClick = onBack, shape = shape) {
        Icon(Icons.Outlined.ArrowBack, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(label(my, "Back to dashboard", "\u101c\u102f\u1015\u103a\u1004\u1014\u103a\u1038\u1019\u103b\u1000\u103a\u1014\u103e\u102c\u1015\u103c\u1004\u103a\u101e\u102d\u102f\u1037"))
    }

    Row(
        Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top
    ) {
        // The counts read records, not the filtered list, so they stay fixed when a chip changes.
        // Total includes released and active trips: five records with two COMPLETED, one CANCELLED
        // and two RELEASED show 5, 2 and 1. Each tile takes an equal third of the row's width
        // through weight.
        listOf(
            label(my, "Total trips", "တာဝန်စုစုပေါင်း") to records.size,
            label(my, "Completed", "ပြီးဆုံး") to records.count { it.optString("status") == "COMPLETED" },
            label(my, "Cancelled", "ပယ်ဖျက်") to records.count { it.optString("status") == "CANCELLED" }
        ).forEach { (title, count) ->
            Surface(
                Modifier.weight(1f), shape = RoundedCornerShape(16.dp),
                color = Color.White, border = BorderStroke(1.dp, Color(0xFFDFEAE7))
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(count.toString(), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = ink)
                    Text(title, style = MaterialTheme.typography.labelSmall, color = Color(0xFF71858B))
                }
            }
        }
    }

    // The chip values must match the strings compared in the filter below; the positional
    // FilterChip arguments are selected, onClick and label.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        listOf(
            "ALL" to label(my, "All", "အားလုံး"),
            "COMPLETED" to label(my, "Completed", "ပြီးဆုံး"),
            "CANCELLED" to label(my, "Cancelled", "ပယ်ဖျက်")
        ).forEach { (value, title) ->
            FilterChip(filter == value, { filter = value }, { Text(title) }, shape = RoundedCornerShape(12.dp))
        }
    }

    // "ALL" skips the status test, and no chip targets RELEASED or other states, so those records
    // appear only under All.
    val visible = records.filter { filter == "ALL" || it.optString("status") == filter }
    // The empty card shows both when the array has no objects and when the chosen filter matches
    // none.
    if (visible.isEmpty()) {
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Color.White) {
            Column(
                Modifier.padding(26.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Outlined.History, null, Modifier.size(36.dp), tint = teal)
                Text(
                    label(my, "No assignments here yet", "တာဝန်မှတ်တမ်း မရှိသေးပါ။"),
                    style = MaterialTheme.typography.titleSmall, color = ink
                )
            }
        }
    }

    // Keying by id ties each card's remembered expanded flag to its record, so a card that shifts
    // position under a new filter keeps its own flag instead of taking over its neighbour's.
    visible.forEach { assignment ->
        key(assignment.optString("id")) {
            var expanded by remember { mutableStateOf(false) }
            val status = assignment.optString("status")
            // Any status other than the three named ones, including a missing one that optString
            // turns into an empty string, is shown as Active.
            val (icon, tint, stateText) = when (status) {
                "COMPLETED" -> Triple(Icons.Outlined.CheckCircle, teal,
                    label(my, "Completed", "ပြီးဆုံး"))
                "CANCELLED" -> Triple(Icons.Outlined.Close, Color(0xFFB55751),
                    label(my, "Cancelled", "ပယ်ဖျက်"))
                "RELEASED" -> Triple(Icons.Outlined.SwapHoriz, Color(0xFF667C91),
                    label(my, "Reassigned", "ယာဉ်ပြောင်းထား"))
                else -> Triple(Icons.Outlined.SwapHoriz, Color(0xFF667C91),
                    label(my, "Active", "ဆောင်ရွက်နေဆဲ"))
            }
            // optLong gives 0 for a missing key, so a record with no ended_at but a positive
            // assigned_at shows assigned_at; both values are taken as epoch milliseconds by Date.
            val at = assignment.optLong("ended_at").takeIf { it > 0 } ?: assignment.optLong("assigned_at")
            // When neither time is positive the text stays empty and the check further down hides
            // the date line; the formatter uses the Myanmar locale only when the language flag is
            // set.
            val date = if (at > 0) DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT,
                if (my) Locale.forLanguageTag("my") else Locale.getDefault()
            ).format(Date(at)) else ""

            // The whole card is the click target, and each tap flips only this record's expanded
            // flag.
            Surface(
                onClick = { expanded = !expanded },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = Color.White,
                border = BorderStroke(1.dp, Color(0xFFDFEAE7))
            ) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Surface(shape = RoundedCornerShape(14.dp), color = tint.copy(alpha = 0.10f)) {
                            Icon(icon, null, Modifier.padding(12.dp).size(22.dp), tint = tint)
                        }
                        Column(Modifier.weight(1f)) {
                            Text(assignment.optString("plate_snapshot"),
                                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, color = ink)
                            // Only the first eight characters of the request, uppercased, are
                            // shown here; a shorter value is shown whole, and the full reference
                            // appears only in the expanded section.
                            Text(
                                label(my, "Request #", "တာဝန် #") +
                                    assignment.optString("request").take(8).uppercase(),
                                style = MaterialTheme.typography.bodySmall, color = Color(0xFF71858B)
                            )
                        }
                        Surface(shape = RoundedCornerShape(10.dp), color = tint.copy(alpha = 0.10f)) {
                            Text(
                                stateText, Modifier.padding(horizontal = 9.dp, vertical = 7.dp),
                                style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = tint
                            )
                        }
                    }
                    if (date.isNotBlank()) {
                        Text(date, style = MaterialTheme.typography.bodySmall, color = Color(0xFF71858B))
                    }
                    // optString returns an empty string for a missing reason, so no reason line is
                    // drawn for it.
                    assignment.optString("reason").takeIf(String::isNotBlank)?.let {
                        Text(it, style = MaterialTheme.typography.bodyMedium, color = ink)
                    }
                    if (expanded) {
                        HorizontalDivider(color = Color(0xFFE5EEEB))
                        Text(
                            label(my, "Request reference", "တာဝန်ရည်ညွှန်းအမှတ်"),
                            style = MaterialTheme.typography.labelSmall, color = Color(0xFF71858B)
                        )
                        // Selection is enabled so the full request reference can be copied.
                        SelectionContainer {
                            Text(assignment.optString("request"), style = MaterialTheme.typography.bodySmall, color = ink)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The first argument chooses the Myanmar text; a false value returns the English text.
 */
private fun label(my: Boolean, en: String, mm: String) = if (my) mm else en
