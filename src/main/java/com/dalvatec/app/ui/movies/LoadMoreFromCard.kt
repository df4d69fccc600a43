/*
 * Calls loadMore once each time this enters composition, not per recomposition.
 */
package com.dalvatec.app.ui.movies

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
internal fun LoadMoreFromCard(paged: PagedMovies) {
    LaunchedEffect(Unit) {
        paged.loadMore()
    }
}
