package com.dalvatec.app.ui.history

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.dalvatec.app.data.repository.WatchHistoryRepository
import com.dalvatec.app.ui.settings.clearWatchHistory

internal class ClearHistoryAction(
    private val repository: WatchHistoryRepository,
    private val context: Context,
) {
    /**
     * Suspends, so it has to be called from a coroutine. Settings' path: the device copy and the
     * server's, so the next sync doesn't bring the history back. The screen shows no status text
     * and has no confirm step, so those two states are throwaway.
     */
    suspend operator fun invoke() {
        clearWatchHistory(repository, context, mutableStateOf(null), mutableStateOf(false))
    }
}
