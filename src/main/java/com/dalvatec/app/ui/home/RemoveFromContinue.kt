package com.dalvatec.app.ui.home

import android.content.Context
import com.dalvatec.app.data.model.PlaybackState
import com.dalvatec.app.data.repository.WatchHistoryRepository
import com.dalvatec.app.data.repository.WatchSync

/**
 * Hides a title from «Продолжить просмотр» through hideFromContinue by collapsId, and pushes
 * the updated state on through WatchSync when the repository returns one.
 */
suspend fun removeFromContinue(
    historyRepo: WatchHistoryRepository,
    ps: PlaybackState,
    context: Context
) {
    val state = historyRepo.hideFromContinue(ps.collapsId)
    // Only a non-null returned state is pushed. On null, WatchSync is never called.
    if (state != null) {
        WatchSync.push(context, state)
    }
}
