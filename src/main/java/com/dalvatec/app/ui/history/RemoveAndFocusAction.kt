/*
 * Removes one history entry and then moves focus to a neighbouring card. The neighbour is chosen
 * from the list as it stands at click time. The repository removal, the two-frame wait and the
 * focus move run in a coroutine, and the sync removal is issued directly.
 */
package com.dalvatec.app.ui.history

import android.content.Context

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

import com.dalvatec.app.data.model.PlaybackState
import com.dalvatec.app.data.repository.WatchHistoryRepository
import com.dalvatec.app.data.repository.WatchSync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RemoveAndFocusAction(
    private val history: List<PlaybackState>,
    private val index: Int,
    private val scope: CoroutineScope,
    private val context: Context,
    private val state: PlaybackState,
    private val repository: WatchHistoryRepository,
    private val cardFocus: MutableMap<Int, FocusRequester>,
    private val backFocus: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        // Prefers the following card, then the previous one. With 3 items and index 2 it picks
        // index 1, and a lone item gives null.
        val next = history.getOrNull(index + 1) ?: history.getOrNull(index - 1)
        scope.launch {
            repository.removeState(state.collapsId)
            // Wait two frames before moving focus.
            withFrameNanos(FrameWaitCallback)
            withFrameNanos(SecondFrameWaitCallback)
            if (next != null) {
                // A thrown or false request falls back to backFocus.
                val moved = runCatching { cardFocus.focusFor(next.collapsId).requestFocus() }
                    .getOrDefault(false)
                if (moved) return@launch
            }
            runCatching { backFocus.requestFocus() }
        }
        // Called right after launching, without waiting for the repository removal.
        WatchSync.remove(context, state.collapsId)
    }
}

internal fun CoroutineScope.onRemoveAction(
    history: List<PlaybackState>,
    index: Int,
    context: Context,
    state: PlaybackState,
    repository: WatchHistoryRepository,
    cardFocus: MutableMap<Int, FocusRequester>,
    backFocus: FocusRequester,
): () -> Unit = RemoveAndFocusAction(history, index, this, context, state, repository, cardFocus, backFocus)
