/*
 * Holds composable lambdas as top-level values, so screens can pass one shared instance into a
 * slot parameter instead of building a new lambda at each call site. Each value is self-contained,
 * and none shares state with another, so they can be used in any order or combination.
 */
package com.syreno.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PersonRemove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.UiComposable
import androidx.compose.ui.unit.dp

// Shared slot contents for the friends screens: field labels, icons and button texts.

internal val friendNicknameLabel: @Composable @UiComposable () -> Unit = { Text("Ник друга") }

internal val friendNicknameIcon: @Composable @UiComposable () -> Unit = {
    FieldIcon(
        Icons.Rounded.Person,
    )
}

internal val friendNicknameIconSpacer: @Composable @UiComposable () -> Unit = { Spacer(Modifier.width(12.dp)) }

/**
 * Only the accept action is tinted with the theme's primary color; decline, remove and cancel use
 * onSurfaceVariant, which sets the positive choice apart.
 */
internal val acceptRequestIcon: @Composable @UiComposable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Check,
        contentDescription = "Принять",
        tint = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Uses the same Close vector as cancelRequestIcon; only the contentDescription, which
 * accessibility services announce, tells the two apart.
 */
internal val declineRequestIcon: @Composable @UiComposable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Close,
        contentDescription = "Отклонить",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val removeFriendIcon: @Composable @UiComposable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.PersonRemove,
        contentDescription = "Удалить из друзей",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val cancelRequestIcon: @Composable @UiComposable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Close,
        contentDescription = "Отменить заявку",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The RowScope receiver matches a Material3 button's content slot, so this can be passed straight
 * in as button content.
 */
internal val removeButtonText: @Composable @UiComposable RowScope.() -> Unit = { Text("Удалить") }

internal val cancelButtonText: @Composable @UiComposable RowScope.() -> Unit = { Text("Отмена") }

internal val aboutLabel: @Composable @UiComposable () -> Unit = { Text("Пара слов") }

internal val aboutIcon: @Composable @UiComposable () -> Unit = {
    FieldIcon(
        Icons.Rounded.Edit,
    )
}

/**
 * Gives the same fixed 12 dp gap as friendNicknameIconSpacer; changing one does not change the
 * other.
 */
internal val aboutIconSpacer: @Composable @UiComposable () -> Unit = { Spacer(Modifier.width(12.dp)) }
