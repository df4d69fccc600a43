package com.dalvatec.app.ui.movies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.ui.home.MovieGridItem

/**
 * Renders one row of the results grid: the row's cards, each in an equal-width cell,
 * padded with empty cells up to [columns].
 */
internal class MovieResultsPageRowItem(
  private val items: List<List<MovieCard>>,
  private val columns: Int,
  private val firstCardFocus: androidx.compose.ui.focus.FocusRequester,
  private val sorts: List<Pair<String, String>>?,
  private val sortFocus: androidx.compose.ui.focus.FocusRequester,
  private val backFocus: androidx.compose.ui.focus.FocusRequester,
  private val onMovieLongClick: ((MovieCard) -> Unit)?,
  private val onMovieClick: (MovieCard) -> Unit,
  /** Set to the requester of each card that gains focus. */
  private val lastCardRequester: androidx.compose.runtime.MutableState<
    androidx.compose.ui.focus.FocusRequester?
  >?,
  /** Up target for first-row cards when sorts are shown; falls back to [sortFocus]. */
  private val sortReturn: androidx.compose.runtime.MutableState<
    androidx.compose.ui.focus.FocusRequester?
  >,
  /** The last focused card of the grid (updated by every card that gains focus). */
  private val lastFocusedCard: androidx.compose.runtime.MutableState<
    androidx.compose.ui.focus.FocusRequester?
  >,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, rowIndex: Int) {
    // rowIndex must be a valid row index, or items[rowIndex] throws.
    val rowItems = items[rowIndex]
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(16.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // col is the column within this row. Only row 0, column 0 gets firstCardFocus.
      rowItems.forEachIndexed { col, movie ->
        val isFirst = rowIndex == 0 && col == 0
        // Keyed by movie id, so a card keeps its requester across recompositions, and a different
        // movie in this slot gets a new one.
        val itemRequester = remember(movie.id) { FocusRequester() }
        // Each cell has weight 1. With columns = 4 and three cards, one padding cell follows, so
        // each card still takes a quarter of the row, less the 16 dp gaps. If a row holds more
        // cards than columns, repeat gets a negative count and adds nothing.
        Box(Modifier.weight(1f)) {
          MovieGridItem(
            movie = movie,
            onClick = remember(onMovieClick, movie) { { onMovieClick(movie) } },
            modifier =
              if (isFirst) Modifier.focusRequester(firstCardFocus) else Modifier,
            // Up from the first row: the remembered sort target or the sort row when
            // sorts are shown, otherwise backFocus.
            upFocus =
              if (rowIndex != 0) null
              else if (sorts != null)
                (sortReturn.value ?: sortFocus)
              else backFocus,
            // The last card of a row blocks moving right.
            rightFocus =
              if (col != rowItems.lastIndex) null else FocusRequester.Cancel,
            onLongClick = onMovieLongClick?.let { lc ->
              remember(lc, movie) { { lc(movie) } }
            },
            leftAction =
              if (col != 0) null else remember { { runCatching { backFocus.requestFocus() } } },
            selfFocus = itemRequester,
            onFocused = remember(itemRequester, lastCardRequester) {
              {
                // lastFocusedCard always follows the focused card; lastCardRequester does so only
                // when it is supplied.
                lastFocusedCard.value = itemRequester
                lastCardRequester?.value = itemRequester
              }
            },
          )
        }
      }
      // Empty cells keep the cards of a short last row at the same width as in full rows.
      repeat(columns - rowItems.size) { Box(Modifier.weight(1f)) }
    }
  }
}
