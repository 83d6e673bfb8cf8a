package com.example.onehealth.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.example.onehealth.Brand

/** The member's round avatar: the initials of the first two words of name, or a person icon for a blank name. */
@Composable
fun ProfileAvatar(name: String, modifier: Modifier = Modifier) {
    val initials = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1).uppercase() }
    Box(modifier.clip(CircleShape).background(Brand.teal.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
        if (initials.isEmpty()) Icon(Icons.Outlined.Person, null, tint = Brand.teal)
        else Text(initials, color = Brand.teal, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
