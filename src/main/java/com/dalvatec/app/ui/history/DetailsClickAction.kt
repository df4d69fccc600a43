/*
 * Wraps a movie click callback in a no-argument action that passes the captured state's movieId
 * when it is invoked.
 */
package com.dalvatec.app.ui.history

import com.dalvatec.app.data.model.PlaybackState

private class DetailsClickAction(
    private val onDetailsClick: (Int) -> Unit,
    private val state: PlaybackState,
) : () -> Unit {
    override fun invoke() {
        onDetailsClick(state.movieId)
    }
}

internal fun ((Int) -> Unit).onDetailsAction(state: PlaybackState): () -> Unit = DetailsClickAction(this, state)
