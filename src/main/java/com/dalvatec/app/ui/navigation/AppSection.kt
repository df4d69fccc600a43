/*
 * Lists the app's navigation sections as an enum, each pairing a Russian display title with a
 * filled Material icon that are fixed per entry at declaration.
 */
package com.dalvatec.app.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Tv
import androidx.compose.ui.graphics.vector.ImageVector

// ─── App sections ─────────────────────────────────────────────────────────────

enum class AppSection(val title: String, val icon: ImageVector) {
    /**
     * Declaration order sets each entry's ordinal and the order of entries, so inserting or
     * reordering entries here shifts both.
     */
    HOME("Главная", Icons.Filled.Home),
    NEW("Новинки", Icons.Filled.NewReleases),
    POPULAR("Популярное", Icons.Filled.Star),
    MOVIES("Фильмы", Icons.Filled.Movie),
    SERIES("Сериалы", Icons.Filled.Tv),
    COLLECTIONS("Подборки", Icons.Filled.Collections),
    /**
     * CATEGORIES carries the filter title and tune icon, not a label matching its name.
     */
    CATEGORIES("Фильтр", Icons.Filled.Tune),
    SEARCH("Поиск", Icons.Filled.Search),
    FAVORITES("Избранное", Icons.Filled.Favorite),
    HISTORY("История", Icons.Filled.History),
    PROFILE("Профиль", Icons.Filled.Person),
}
