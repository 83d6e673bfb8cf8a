package com.example.onehealth.ui

internal class FormFocusOrder {

    val fields = mutableListOf<FormField>()

    fun next(current: FormField): FormField? {

        // Placed fields of the same view, top to bottom, then left to right.
        val ordered = fields

            .filter { it.view === current.view && it.placed }

            .sortedWith(compareBy<FormField> { it.position.y }.thenBy { it.position.x })

        // An unplaced current field, or one from another view, gives -1.
        val index = ordered.indexOf(current)

        // Null when current is not in the order or is its last field.
        return if (index >= 0) ordered.getOrNull(index + 1) else null

    }

}
