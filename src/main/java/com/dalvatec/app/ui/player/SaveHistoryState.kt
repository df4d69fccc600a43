/*
 * Passes a playback state to the watch-history repository as a suspend call.
 */
package com.dalvatec.app.ui.player

import com.dalvatec.app.data.model.PlaybackState
import com.dalvatec.app.data.repository.WatchHistoryRepository

/** Сохранить прогресс в историю. */
internal suspend fun saveHistoryState(historyRepo: WatchHistoryRepository, state: PlaybackState) {
    historyRepo.saveState(state)
}
