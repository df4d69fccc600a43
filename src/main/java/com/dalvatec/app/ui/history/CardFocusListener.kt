/*
 * Records which card last gained focus: the listener writes its own requester into a shared state
 * whenever focus arrives, and does nothing when focus leaves.
 */
package com.dalvatec.app.ui.history

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState

private class CardFocusListener(
    private val requester: FocusRequester,
    private val lastFocusedCard: MutableState<FocusRequester?>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Losing focus leaves the stored card unchanged.
        if (focusState.isFocused) lastFocusedCard.value = requester
    }
}

internal fun FocusRequester.focusChangedAction(lastFocusedCard: MutableState<FocusRequester?>): (FocusState) -> Unit =
    CardFocusListener(this, lastFocusedCard)
