/*
 * Renders one watch-history card in a lazy grid cell and wires up its callbacks and focus
 * behaviour. Content looks up the item by index and takes its FocusRequester from the shared
 * cardFocus map, keyed by collapsId. It builds each callback with an extension helper inside
 * remember, so a callback is rebuilt only when its keys change. Focus state is shared with the
 * screen through cardFocus, lastFocusedCard, firstCardFocus and backFocus.
 */
package com.dalvatec.app.ui.history

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import com.dalvatec.app.data.model.PlaybackState
import com.dalvatec.app.data.repository.WatchHistoryRepository
import kotlinx.coroutines.CoroutineScope

internal class HistoryScreenGridItem(
    private val items: List<PlaybackState>,
    private val columns: Int,
    private val history: List<PlaybackState>,
    private val onPlayClick: (PlaybackState) -> Unit,
    private val onDetailsClick: (Int) -> Unit,
    private val scope: CoroutineScope,
    private val repo: WatchHistoryRepository,
    private val cardFocus: MutableMap<Int, FocusRequester>,
    private val context: Context,
    private val firstCardFocus: FocusRequester,
    private val backFocus: FocusRequester,
    private val lastFocusedCard: MutableState<FocusRequester?>,
) {
    @Composable
    fun Content(itemScope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val requester = cardFocus.focusFor(item.collapsId)
        // Grid position comes from the flat index, e.g. with 4 columns, index 6 gives column 2.
        val column = index % columns
        // The last column and the last item both count as the right edge.
        val isRightEdge = column == columns - 1 || index == history.lastIndex
        val playAction = remember(onPlayClick, item) { onPlayClick.onPlayAction(item) }
        val detailsAction = remember(onDetailsClick, item) { onDetailsClick.onDetailsAction(item) }
        // The index and history are keys, so this action is rebuilt after the list shifts.
        val removeAction = remember(history, index, scope, repo, item, cardFocus, context) {
            scope.onRemoveAction(history, index, context, item, repo, cardFocus, backFocus)
        }
        val focusChanged = remember(requester) { requester.focusChangedAction(lastFocusedCard) }
        // Depends only on the column, so every card in a column gets the same left-edge rule,
        // built from backFocus.
        val leftEdge = remember(column) { backFocus.leftEdgeAction(column) }
        // Keeps focus from leaving the grid to the right.
        val rightEdge = remember(isRightEdge) { FocusRightLinker(isRightEdge) }
        // The right-edge rule is passed as a separate modifier, apart from the card's main focus
        // chain.
        HistoryCard(
            item,
            playAction,
            detailsAction,
            removeAction,
            Modifier
                .then(
                    if (index == 0)
                        Modifier.focusRequester(firstCardFocus)
                    else
                        Modifier
                )
                .focusRequester(requester)
                .onFocusChanged(focusChanged)
                .focusProperties(leftEdge),
            Modifier.focusProperties(rightEdge)
        )
    }
}
