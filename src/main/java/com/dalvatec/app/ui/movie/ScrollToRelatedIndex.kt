package com.dalvatec.app.ui.movie

import androidx.compose.foundation.lazy.LazyListState

/** Scroll the parent list to the given index. No-op on failure. */
internal suspend fun scrollToRelatedIndex(
    parentListState: LazyListState,
    scrollIndex: Int,
) {
    // Any exception from the animated scroll is dropped, so a failed scroll leaves the list where
    // it was.
    runCatching { parentListState.animateScrollToItem(scrollIndex) }
}
