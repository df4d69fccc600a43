package com.dalvatec.app.ui.movies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.ui.home.MovieGridItem

/** Renders one row: its cards split evenly across the full width (no horizontal scroll). */
internal class MoviesRowContent(
    private val items: List<List<MovieCard>>,
    private val columns: Int,
    private val firstCardFocus: FocusRequester,
    private val hasHeaderTarget: Boolean,
    private val headerFocus: FocusRequester,
    private val onOpenMenu: () -> Unit,
    private val onMovieClick: (MovieCard) -> Unit,
    private val lastCardRequester: MutableState<FocusRequester?>?,
    private val headerReturn: MutableState<FocusRequester?>,
    private val lastFocusedCard: MutableState<FocusRequester?>,
) {
    /**
     * Called once per lazy item; index picks the row from items and must be within its bounds.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // With 3 columns and a 2-card row, one empty weighted box fills the third slot. A row
        // longer than columns gets none, since repeat with a negative count does nothing.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only the card at row 0, column 0 takes firstCardFocus, so the grid has a single
            // entry point.
            row.forEachIndexed { col, card ->
                val isFirstInGrid = index == 0 && col == 0
                // Per-card requester, kept for as long as the card's id stays the same.
                val cardRequester = remember(card.id) { FocusRequester() }
                // Equal weights give every card the same width, so with the filler boxes each cell
                // is one column's share.
                Box(modifier = Modifier.weight(1f)) {
                    // Focusing any card writes its requester into both lastCardRequester and
                    // lastFocusedCard. Moving up prefers a saved headerReturn target over
                    // headerFocus.
                    MovieGridItem(
                        movie = card,
                        onClick = { onMovieClick(card) },
                        modifier = if (isFirstInGrid) Modifier.focusRequester(firstCardFocus) else Modifier,
                        // Only the first row's focus jumps up to the header, and only while
                        // a header target is present.
                        upFocus = if (index == 0 && hasHeaderTarget) headerReturn.value ?: headerFocus else null,
                        // The last card of a row cancels focus moving further to the right.
                        rightFocus = if (col == row.lastIndex) FocusRequester.Cancel else null,
                        // DPAD_LEFT on the leftmost tile opens the menu.
                        leftAction = if (col == 0) onOpenMenu else null,
                        selfFocus = cardRequester,
                        // Remember this card as the last focused one.
                        onFocused = {
                            lastCardRequester?.value = cardRequester
                            lastFocusedCard.value = cardRequester
                        },
                    )
                }
            }
            // Hold the column width so a short row aligns under the columns above.
            repeat(columns - row.size) { Box(modifier = Modifier.weight(1f)) }
        }
    }
}
