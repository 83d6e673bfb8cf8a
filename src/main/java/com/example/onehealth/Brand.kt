/*
 * Holds fixed ARGB brand colors, capitalized aliases for three of them, six labels, and colors
 * read from the current MaterialTheme scheme at each access.
 */
package com.example.onehealth

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object Brand {
    val teal = Color(0xFF008878)
    val red = Color(0xFFC72D3D)
    val orange = Color(0xFFBD580E)
    val blue = Color(0xFF176DAA)
    val tealDark = Color(0xFF00695E)
    /**
     * JvmName keeps this getter from clashing with teal's getTeal on the JVM, and the same holds
     * for Red and Orange.
     */
    @get:JvmName("TealAlias") val Teal get() = teal
    @get:JvmName("RedAlias") val Red get() = red
    val danger get() = red
    @get:JvmName("OrangeAlias") val Orange get() = orange
    val secondary = listOf("Hospital", "Insurance", "Doctor consultation", "Pharmacy", "Laboratory", "Health records")

    /**
     * These are Composable getters, so they can only be read during composition and follow
     * whichever scheme is active.
     */
    val ink: Color @Composable get() = MaterialTheme.colorScheme.onSurface
    val muted: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
    @get:JvmName("MutedAlias") val Muted: Color @Composable get() = muted
    val background: Color @Composable get() = MaterialTheme.colorScheme.background
}
