/*
 * Normalizes and edits a vehicle plate in the form digit, letter, dash, four digits, such as
 * 1Q-9776. The caller owns the state as one string. Each recomposition splits that string with
 * plateInputParts into a prefix of up to two characters and a number of up to four digits. An edit
 * in either field rebuilds the whole string around a dash and passes it to onValueChange. Myanmar
 * digits typed in either field become ASCII before filtering, and when a field gains focus or the
 * keyboard opens, the input column is scrolled into view after a short delay.
 */
package com.example.onehealth.emergency

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.example.onehealth.core.i18n.LocalLanguage
import com.example.onehealth.ui.AppTextField

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Converts Myanmar digits to ASCII digits and uppercases the result. */
fun plateAscii(s: String) = s.map { c ->
    if (c in '\u1040'..'\u1049') ('0' + (c.code - 0x1040)) else c
}.joinToString("").uppercase()

/** Plate format: digit, letter, dash, four digits (e.g. 1Q-9776). */
fun validVehiclePlate(s: String) = Regex("[0-9][A-Z]-[0-9]{4}").matches(s)

/** Comparison key: uppercase ASCII letters and digits only. */
fun plateComparisonKey(s: String) = plateAscii(s).filter { it in 'A'..'Z' || it in '0'..'9' }

/** Parse stored plate into (prefix, number) for UI. */
fun plateInputParts(s: String): Pair<String, String> {
    // Normalizing first makes Myanmar digits and lowercase letters split and filter the same way
    // as ASCII input.
    val u = plateAscii(s)
    // Splits on a dash, slash or backslash. The limit of 2 keeps everything after the first
    // separator in the second part, so "1Q-97-76" yields "1Q" and "97-76".
    val parts = u.split(Regex("[-/\\\\]"), limit = 2)
    if (parts.size == 2) {
        // Each side is cleaned and capped on its own: the prefix keeps up to two letters or digits
        // and the number keeps up to four digits, so "1Q-97-76" becomes ("1Q", "9776"). A bare "-"
        // gives two empty strings.
        return parts[0].filter { it.isLetterOrDigit() }.take(2) to
            parts[1].filter { it in '0'..'9' }.take(4)
    }
    // With no separator the plate is read as one run: "1q9776" becomes "1Q9776" and then ("1Q",
    // "9776"). Digits past the first four after the prefix are dropped.
    val raw = u.filter { it in 'A'..'Z' || it in '0'..'9' }
    return raw.take(2) to raw.drop(2).filter { it in '0'..'9' }.take(4)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun VehiclePlateInput(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
) {
    // Labels and the hint switch to Myanmar text only when the current language code is exactly
    // "my".
    val my = LocalLanguage.current == "my"
    // Derived from value on every recomposition, so both fields show the caller's current string
    // rather than local text state.
    val (prefix, numPart) = plateInputParts(value)
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // The single requester is attached to the Column, so bringing it into view scrolls both fields
    // and the hint together.
    val prefixFocusRequester = remember { BringIntoViewRequester() }
    // Set by the focus listeners of both fields, so it is true while either field holds focus.
    var prefixFocused by remember { mutableStateOf(false) }
    // Bottom keyboard inset in pixels; it is zero while the keyboard is hidden.
    val imeHeight = WindowInsets.ime.getBottom(LocalDensity.current)

    // Restarts whenever focus or keyboard height changes. This catches a keyboard that finishes
    // opening after focus has already arrived.
    LaunchedEffect(prefixFocused, imeHeight) {
        if (!prefixFocused || imeHeight <= 0) return@LaunchedEffect
        // The short wait lets layout settle at the new inset before scrolling.
        delay(100)
        prefixFocusRequester.bringIntoView()
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .bringIntoViewRequester(prefixFocusRequester),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val fieldShape = RoundedCornerShape(14.dp)

            // Each edit stores the full value with a dash, so clearing both fields stores "-",
            // which reads back as two empty parts. Focus moves on only for the edit that first
            // makes the prefix two characters in digit-then-letter order. Typing "1" then "Q"
            // advances, but changing a full "1Q" to "2Q" does not. A full prefix in any other
            // order, such as "Q1", shows the error state.
            AppTextField(
                value = prefix,
                onValueChange = { raw ->
                    val next = plateAscii(raw).filter { it in 'A'..'Z' || it in '0'..'9' }.take(2)
                    onValueChange("$next-$numPart")
                    if (next.length == 2 && prefix.length < 2 &&
                        next.matches(Regex("[0-9][A-Z]")))
                        focusManager.moveFocus(FocusDirection.Next)
                },
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { state ->
                        prefixFocused = state.isFocused
                        // On focus, a scroll runs after 300 ms so the keyboard can start opening.
                        // The LaunchedEffect above handles later inset changes.
                        if (state.isFocused) {
                            scope.launch {
                                delay(300)
                                prefixFocusRequester.bringIntoView()
                            }
                        }
                    },
                enabled = enabled,
                label = {
                    Text(if (my) "ရှေ့ ၂ လုံး" else "Prefix")
                },
                placeholder = {
                    Text("1Q")
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Next,
                ),
                keyboardActions = KeyboardActions(
                    onNext = { focusManager.moveFocus(FocusDirection.Next) },
                ),
                isError = prefix.length == 2 && !prefix.matches(Regex("[0-9][A-Z]")),
                shape = fieldShape,
            )
            // This dash is only drawn; the stored dash comes from the onValueChange calls.
            Text(
                "-",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // Keeps the current prefix and replaces only the digits, capped at four. Letters typed
            // here are discarded.
            AppTextField(
                value = numPart,
                onValueChange = { raw ->
                    val digits = plateAscii(raw).filter { it in '0'..'9' }.take(4)
                    onValueChange("$prefix-$digits")
                },
                modifier = Modifier
                    .weight(1.6f)
                    .onFocusChanged { state ->
                        prefixFocused = state.isFocused
                        // Uses the same delayed scroll as the prefix field, aimed at the same
                        // Column requester.
                        if (state.isFocused) {
                            scope.launch {
                                delay(300)
                                prefixFocusRequester.bringIntoView()
                            }
                        }
                    },
                enabled = enabled,
                label = {
                    Text(if (my) "နံပါတ် ၄ လုံး" else "Number")
                },
                placeholder = {
                    Text("9776")
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = { focusManager.clearFocus() },
                ),
                shape = fieldShape,
            )
        }
        // The hint follows the same language switch as the field labels.
        Text(
            if (my)
                "နံပါတ် + အက္ခရာ၊ နောက် နံပါတ် ၄ လုံး · ဥပမာ 1Q-9776"
            else
                "Digit + letter, then 4 digits · e.g. 1Q-9776",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
