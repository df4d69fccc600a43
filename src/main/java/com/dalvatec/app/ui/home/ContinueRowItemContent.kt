/*
 * Renders one continue-row card per index as a ContinueCard and wires up its focus and key
 * handling. Each call reads the PlaybackState at the index and records that card's FocusRequester
 * in the shared cardFocus map, keyed by collapsId. It passes click and focus events to the
 * callbacks. Long-click only stores the entry in removeTarget.
 */
package com.dalvatec.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp

import com.dalvatec.app.data.model.PlaybackState

/**
 * Content of one card in the continue row.
 */
class ContinueRowItemContent(
    private val items: List<PlaybackState>,
    private val cardFocus: MutableMap<Int, FocusRequester>,
    private val cardWidth: Dp,
    private val onClick: (PlaybackState) -> Unit,
    private val onRemove: ((PlaybackState) -> Unit)?,
    private val firstCardFocus: FocusRequester?,
    private val onAnyFocus: (() -> Unit)?,
    private val onCardFocused: ((FocusRequester) -> Unit)?,
    private val allCardsUpFocus: FocusRequester?,
    private val firstCardLeftAction: (() -> Unit)?,
    private val removeTarget: MutableState<PlaybackState?>,
) {
    @Composable
    fun LazyItemScope.invoke(i: Int) {
        val entry = items[i]
        val isFirst = i == 0
        val isLast = i == items.lastIndex
        // One FocusRequester per card, keyed by collapsId and recorded in cardFocus.
        val requester = remember(entry.collapsId) { FocusRequester() }
        // This runs on every recomposition, so the map keeps the current requester for each
        // collapsId; nothing here removes entries for cards that are gone.
        cardFocus[entry.collapsId] = requester
        val handleClick: () -> Unit = { onClick(entry) }
        // A long-click is offered only when onRemove is non-null, and it only sets removeTarget,
        // leaving removal to whatever reads that state.
        val handleLongClick: (() -> Unit)? = onRemove?.let { { removeTarget.value = entry } }
        ContinueCard(
            state = entry,
            cardWidth = cardWidth,
            onClick = handleClick,
            onLongClick = handleLongClick,
            modifier = Modifier
                .then(
                    if (isFirst && firstCardFocus != null) {
                        // The first card also answers firstCardFocus, so outside code can move
                        // focus to the start of the row.
                        Modifier.focusRequester(firstCardFocus)
                    } else {
                        Modifier
                    },
                )
                .focusRequester(requester)
                .onFocusChanged {
                    // Only gaining focus fires the callbacks; losing focus does nothing.
                    if (it.isFocused) {
                        onAnyFocus?.invoke()
                        onCardFocused?.invoke(requester)
                    }
                }
                .focusProperties {
                    // Up from any card goes to allCardsUpFocus when it is given.
                    if (allCardsUpFocus != null) up = allCardsUpFocus
                    // Cancel stops right-movement at the last card, so focus stays in the row.
                    if (isLast) right = FocusRequester.Cancel
                }
                .then(
                    if (isFirst && firstCardLeftAction != null) {
                        Modifier.onKeyEvent { keyEvent ->
                            if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionLeft) {
                                firstCardLeftAction()
                                // Consuming the KeyDown replaces the default left move; KeyUp and
                                // other keys pass through.
                                true
                            } else {
                                false
                            }
                        }
                    } else {
                        Modifier
                    },
                ),
        )
    }
}
