/*
 * Calls loadFirst on entering composition; the constant key blocks repeats on recomposition.
 */
package com.dalvatec.app.ui.movies

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
internal fun MoviesScreenLoadFirst(paged: PagedMovies) {
    LaunchedEffect(Unit) {
        paged.loadFirst()
    }
}
