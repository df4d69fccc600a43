/*
 * Focuses the entry one frame later, then, after another frame, scrolls the settings content back
 * to the top.
 */
package com.dalvatec.app.ui.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun scrollAndFocusEntry(scrollState: ScrollState, entryFocus: FocusRequester) {
    withFrameNanos { }
    runCatching { entryFocus.requestFocus() }
    withFrameNanos { }
    scrollState.scrollTo(0)
}
