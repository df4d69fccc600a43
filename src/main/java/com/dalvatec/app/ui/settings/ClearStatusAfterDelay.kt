/*
 * Waits two seconds, then clears the status message so it disappears.
 */
package com.dalvatec.app.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearStatusAfterDelay(statusMessage: MutableState<String?>) {
    delay(2000)
    statusMessage.value = null
}
