/*
 * Renders the movie card at one lazy-list index and sets where focus moves from it. Down and up go
 * to the shared requesters, left from the first card goes to the menu when one is given, and right
 * from the last card is blocked. Focusing a card reports its index, and the card at initialIndex
 * carries firstItemFocus.
 */
package com.dalvatec.app.ui.movie

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.Dp
import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.ui.home.MovieCardItem

/**
 * Per-item content for the related-row list: a movie card whose focus routing
 * depends on whether it is the first or last item.
 */
internal class RelatedRowItemContent(
    private val items: List<MovieCard>,
    private val movies: List<MovieCard>,
    private val onMovieClick: (MovieCard) -> Unit,
    private val downFocus: FocusRequester,
    private val upFocusRequester: FocusRequester,
    private val menuFocus: FocusRequester?,
    private val onLastIndexChanged: (Int) -> Unit,
    private val initialIndex: Int,
    private val firstItemFocus: FocusRequester,
    private val cardWidth: Dp,
) {
    /**
     * This is an extension on LazyItemScope, so it can be used as the list's item content. Index
     * must be valid for items.
     */
    @Composable
    fun LazyItemScope.itemContent(index: Int) {
        val card = items[index]
        val isFirst = index == 0
        // The last card is judged against movies, so it matches the end of items only when both
        // lists are the same length.
        val isLast = index == movies.lastIndex
        val onClick: () -> Unit = { onMovieClick(card) }
        val itemModifier =
            Modifier
                .focusProperties {
                    down = downFocus
                    up = upFocusRequester
                    if (isFirst && menuFocus != null) left = menuFocus
                    // Cancel keeps focus from leaving the row past its right end.
                    if (isLast) right = FocusRequester.Cancel
                }.onFocusChanged { if (it.isFocused) onLastIndexChanged(index) }
                .then(if (index == initialIndex) Modifier.focusRequester(firstItemFocus) else Modifier)
        // Height is 1.5 times the width, for example 120.dp wide gives 180.dp tall.
        MovieCardItem(
            movie = card,
            onClick = onClick,
            cardWidth = cardWidth,
            modifier = itemModifier,
            cardHeight = cardWidth * 1.5f,
        )
    }
}
