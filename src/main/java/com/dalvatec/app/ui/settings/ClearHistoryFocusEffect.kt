/*
 * Moves keyboard focus after the clear-history control is used: to the confirm button while the
 * confirmation shows, otherwise back to the clear button.
 */
package com.dalvatec.app.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun clearHistoryFocusEffect(
    clearHistoryTouched: MutableState<Boolean>,
    confirmClearFocus: FocusRequester,
    clearHistoryFocus: FocusRequester,
    showResetHistoryConfirm: MutableState<Boolean>
) {
    if (!clearHistoryTouched.value) return
    // Wait for the next frame before moving focus
    withFrameNanos { }
    // runCatching swallows any exception requestFocus throws.
    runCatching {
        if (showResetHistoryConfirm.value) confirmClearFocus.requestFocus()
        else clearHistoryFocus.requestFocus()
    }
}
