/*
 * Wipes watch history in the repository and in WatchSync, then sets a status message and hides the
 * confirmation.
 */
package com.dalvatec.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvatec.app.data.repository.WatchHistoryRepository
import com.dalvatec.app.data.repository.WatchSync

internal suspend fun clearWatchHistory(
    historyRepo: WatchHistoryRepository,
    context: Context,
    statusMessage: MutableState<String?>,
    showResetHistoryConfirm: MutableState<Boolean>
) {
    historyRepo.clearAll()
    WatchSync.clearAll(context)
    statusMessage.value = "История очищена"
    // With this false, clearHistoryFocusEffect focuses the clear button instead of the confirm
    // button.
    showResetHistoryConfirm.value = false
}
