/*
 * Enumerates four app sections, each pairing a Russian display title with a rounded Material icon.
 * Declaration order fixes each entry's ordinal and its position in entries.
 */
package com.syreno.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Search
import androidx.compose.ui.graphics.vector.ImageVector

/** Разделы приложения. */
enum class Section(val title: String, val icon: ImageVector) {
    /**
     * Declared first, so its ordinal is 0 and it comes first in entries.
     */
    HOME("Главная", Icons.Rounded.Home),
    SEARCH("Поиск", Icons.Rounded.Search),
    LIBRARY("Моя музыка", Icons.Rounded.LibraryMusic),
    PROFILE("Профиль", Icons.Rounded.AccountCircle),
}
