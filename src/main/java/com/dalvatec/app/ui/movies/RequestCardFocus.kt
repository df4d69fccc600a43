/*
 * Stores a newly focused card's requester in both focus-tracking states.
 */
package com.dalvatec.app.ui.movies

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

private fun onCardFocused(
    lastCardRequester: MutableState<FocusRequester?>?,
    req: FocusRequester,
    lastFocusedCard: MutableState<FocusRequester>,
): Unit {
    // Holder may be null; then only lastFocusedCard records the requester.
    if (lastCardRequester != null) {
        lastCardRequester.value = req
    }
    lastFocusedCard.value = req
}
