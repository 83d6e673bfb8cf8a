/*
 * Supplies file-private composable lambdas, each only forwarding to its matching numbered
 * function, ready to be passed as slot content. Their declared types decide which slots accept
 * them: a RowScope receiver restricts a lambda to row content.
 */
package com.example.onehealth.emergency

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AppRegistration
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Login
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

/**
 * Each top-level val holds one lambda instance, created once, so every caller gets the same
 * instance.
 */
private val lambda74Content: @Composable RowScope.() -> Unit = { lambda74() }

/**
 * Being private at top level, this val is visible only inside this file, like the rest here.
 */
private val lambda75Content: @Composable RowScope.() -> Unit = { lambda75() }

private val lambda76Content: @Composable RowScope.() -> Unit = { lambda76() }

private val lambda77Content: @Composable RowScope.() -> Unit = { lambda77() }

private val lambda78Content: @Composable RowScope.() -> Unit = { lambda78() }

private val lambda79Content: @Composable RowScope.() -> Unit = { lambda79() }

private val lambda80Content: @Composable RowScope.() -> Unit = { lambda80() }

private val lambda81Content: @Composable RowScope.() -> Unit = { lambda81() }

/**
 * Unlike its neighbours this one has no RowScope receiver, so it fits a content slot that is not a
 * Row.
 */
private val lambda82Content: @Composable () -> Unit = { lambda82() }

/**
 * The RowScope receiver returns here after lambda82Content, so passing this where a receiver-less
 * slot is expected would not compile.
 */
private val lambda83Content: @Composable RowScope.() -> Unit = { lambda83() }
