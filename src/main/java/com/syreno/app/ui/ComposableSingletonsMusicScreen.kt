/*
 * Keeps fixed composable lambdas for the search field, the empty lists, the dismiss icon and the
 * download-all row in one object, so every use gets the same lambda instance instead of a new one.
 * None of them takes parameters or reads state except the theme colour. The three empty-state
 * lambdas share a title and differ only in icon and hint text.
 */
package com.syreno.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ClassName")
internal object ComposableSingletonsMusicScreen {
    val searchPlaceholder: @Composable () -> Unit = {
        Text("Исполнитель или песня")
    }

    val searchIcon: @Composable () -> Unit = {
        FieldIcon(Icons.Rounded.Search)
    }

    val clearSearchIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Close, "Очистить") }

    val emptyHistory: @Composable () -> Unit = {
        EmptyState(Icons.Rounded.History, "Пока тишина", "Тут будет ваша история")
    }

    val emptyFavorites: @Composable () -> Unit = {
        EmptyState(Icons.Rounded.Add, "Пока тишина", "Жмите + у любимых треков")
    }

    /**
     * The onSurfaceVariant tint makes the dismiss icon follow the current theme instead of the
     * default content colour.
     */
    val dismissRecommendationIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Close, "Убрать совет", tint = MaterialTheme.colorScheme.onSurfaceVariant) }

    val emptyRecommendations: @Composable () -> Unit = {
        EmptyState(Icons.Rounded.Group, "Пока тишина", "Тут будут советы друзей")
    }

    /**
     * The RowScope receiver lets it fill a Row-based slot. The 6 dp spacer separates the 18 dp
     * icon from its label.
     */
    val downloadAllButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.Download, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("Скачать все") }
}
