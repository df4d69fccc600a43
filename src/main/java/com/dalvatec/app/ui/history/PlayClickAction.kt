/*
 * Binds a playback state to a play callback, giving a no-argument action that hands over that same
 * state.
 */
package com.dalvatec.app.ui.history

import com.dalvatec.app.data.model.PlaybackState

private class PlayClickAction(
    private val onPlayClick: (PlaybackState) -> Unit,
    private val state: PlaybackState,
) : () -> Unit {
    override fun invoke() {
        onPlayClick(state)
    }
}

internal fun ((PlaybackState) -> Unit).onPlayAction(state: PlaybackState): () -> Unit = PlayClickAction(this, state)
