package com.dalvatec.app.ui.history

import com.dalvatec.app.data.repository.WatchHistoryRepository

private class ClearHistoryAction(
    private val repository: WatchHistoryRepository,
) {
    /**
     * Suspends, so it has to be called from a coroutine.
     */
    suspend operator fun invoke() {
        repository.clearAll()
    }
}
