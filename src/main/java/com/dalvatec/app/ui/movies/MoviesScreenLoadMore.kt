/*
 * Calls loadMore on entering composition; leaving and re-entering composition triggers it again.
 */
package com.dalvatec.app.ui.movies

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
internal fun MoviesScreenLoadMore(paged: PagedMovies) {
    LaunchedEffect(Unit) {
        paged.loadMore()
    }
}
