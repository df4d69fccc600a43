package com.dalvatec.app.ui.movie

import androidx.compose.foundation.lazy.LazyListState

/** Scroll [listState] to [episodesIndex]. No-op on failure. */
internal suspend fun scrollToEpisode(listState: LazyListState, episodesIndex: Int) {
    // Any exception from the animated scroll is discarded; callers never learn whether it moved.
    runCatching { listState.animateScrollToItem(episodesIndex) }
}
