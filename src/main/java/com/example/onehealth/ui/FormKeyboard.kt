/*
 * Provides a form text field whose keyboard Next action moves focus to the next editable field on
 * the screen by layout position rather than by composition order. FormKeyboardHost creates one
 * FormFocusOrder and exposes it through a composition local. Each AppTextField registers itself
 * there while editable and records its root position on every layout pass. On Next, the field asks
 * the order for its successor, sorted top to bottom and then left to right. With no host, it falls
 * back to the platform focus manager.
 */
package com.example.onehealth.ui

import android.view.View
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isFinite
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.VisualTransformation
import kotlinx.coroutines.delay

/** Internal geometry snapshot used to order the currently composed fields like a form. */
private data class FormField(
    val requester: FocusRequester,
    val view: View,
    var position: Offset = Offset.Infinite,
    var placed: Boolean = false
)

/**
 * Null when no FormKeyboardHost encloses the field; AppTextField then falls back to the focus
 * manager's own Next move.
 */
private val LocalFormFocusOrder = staticCompositionLocalOf<FormFocusOrder?> { null }

/** Owns the ordered set of currently-composed fields inside one form/screen. */
private class FormFocusOrder {
    /**
     * Entries are added when a field becomes editable and removed on dispose. Positions are
     * mutated in place on layout, not through state, so next reads whatever geometry was last
     * recorded.
     */
    val fields = mutableStateListOf<FormField>()

    /**
     * Returns the field after current in reading order, or null when current is last. If current
     * is unplaced or unregistered, indexOfFirst gives -1 and the first ordered field is returned.
     */
    fun next(current: FormField): FormField? {
        // sortedWith is stable, so fields at identical positions keep registration order; e.g.
        // (0,100), (0,40), (200,40) order as (0,40), (200,40), (0,100).
        val ordered = fields.withIndex()
            // Fields that Modifier.weight has not placed yet can momentarily share
            // a false Top/Start. Ignore that phase; only real geometry may order keys.
            .filter { it.value.placed && it.value.position.isFinite }
            .sortedWith(
                compareBy<IndexedValue<FormField>>(
                    { it.value.position.y },
                    { it.value.position.x }
                )
            )
            .map { it.value }

        // If an unusual transition momentarily makes every field start false,
        // do not move to an arbitrary final field. Preserve the current focus.
        if (ordered.size < 2 ||
            ordered.first().position == ordered.last().position
        ) {
            // The caller then requests focus on the field that already holds it, so nothing moves.
            return current
        }

        val index = ordered.indexOfFirst { it.requester == current.requester }
        // A last field yields index + 1 == size, so getOrNull gives null and the caller hides the
        // keyboard.
        return ordered.getOrNull(index + 1)
    }
}

@Composable
fun FormKeyboardHost(content: @Composable () -> Unit) {
    // One order per host instance, kept across recompositions, shared by every AppTextField
    // composed beneath it.
    val order = remember { FormFocusOrder() }
    CompositionLocalProvider(LocalFormFocusOrder provides order, content = content)
}

/**
 * Drop-in OutlinedTextField replacement.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    prefix: (@Composable () -> Unit)? = null,
    suffix: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions? = null,
    singleLine: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    interactionSource: MutableInteractionSource? = null,
    shape: Shape = OutlinedTextFieldDefaults.shape,
    colors: TextFieldColors = OutlinedTextFieldDefaults.colors()
) {
    val order = LocalFormFocusOrder.current
    val view = LocalView.current
    val manager = LocalFocusManager.current
    val controller = LocalSoftwareKeyboardController.current
    val requester = remember { FocusRequester() }
    // This same instance is added and removed by the effect below and matched by requester in
    // next.
    val field = remember(view) { FormField(requester, view) }
    val relocation = remember { BringIntoViewRequester() }
    var focused by remember { mutableStateOf(false) }

    // Only single-line fields with default line limits advance; e.g. singleLine with maxLines = 3
    // gives false, and the field renders multi-line with three lines.
    val shouldAdvance = singleLine &&
            minLines == 1 && (maxLines == 1 || maxLines == Int.MAX_VALUE)

    // Keep an explicitly chosen IME action (e.g. Search); otherwise progress the form.
    val imeOptions = if (shouldAdvance &&
        keyboardOptions.imeAction in listOf(ImeAction.Default, ImeAction.Unspecified)
    ) {
        // copy keeps every other keyboard option unchanged.
        keyboardOptions.copy(imeAction = ImeAction.Next)
    } else {
        keyboardOptions
    }

    // Register only fields that can actually receive focus. A disabled/read-only
    // value is intentionally excluded so the Next chain skips it.
    DisposableEffect(order, field, enabled, readOnly) {
        // Because enabled and readOnly are keys, toggling either disposes the old registration and
        // re-adds the field only if it is now editable.
        if (enabled && !readOnly) order?.fields?.add(field)
        onDispose { order?.fields?.remove(field) }
    }

    // Keyed on focused, so losing focus within the 60 ms cancels the pending scroll.
    LaunchedEffect(focused) {
        if (focused && enabled && !readOnly) {
            // Short pause before bringing the focused field into view.
            delay(60)
            relocation.bringIntoView()
        }
    }

    // A caller-supplied KeyboardActions replaces both handlers, so such a field neither hides the
    // keyboard on Done nor follows the form order on Next.
    val actions = keyboardActions ?: KeyboardActions(
        onDone = { controller?.hide() },
        onNext = {
            val target = order?.next(field)
            when {
                target != null -> target.requester.requestFocus()
                // Without a host there is no order, so Compose's own focus traversal picks the
                // next field. With a host and no successor, the keyboard is hidden instead.
                order == null -> manager.moveFocus(FocusDirection.Next)
                else -> controller?.hide()
            }
        }
    )

    // Non-advancing fields with unlimited maxLines are capped at maxOf(6, minLines) lines; e.g.
    // minLines 2 gives 6, and minLines 8 gives 8.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .bringIntoViewRequester(relocation)
            .focusRequester(requester)
            .onFocusChanged { focused = it.isFocused }
            .onGloballyPositioned {
                // These are plain writes, so layout causes no recomposition. A field only becomes
                // eligible for ordering after its first layout pass.
                field.position = it.positionInRoot()
                field.placed = true
            },
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        label = label,
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        prefix = prefix,
        suffix = suffix,
        supportingText = supportingText,
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = imeOptions,
        keyboardActions = actions,
        singleLine = shouldAdvance,
        maxLines = if (shouldAdvance) 1 else if (maxLines == Int.MAX_VALUE) maxOf(6, minLines) else maxLines,
        minLines = minLines,
        interactionSource = interactionSource,
        shape = shape,
        colors = colors
    )
}
