/*
 * Fills a produced Long state with a movie's saved playback duration in milliseconds, looked up in
 * watch history by its numeric collaps id.
 */
package com.dalvatec.app.ui.movie

import android.content.Context

import androidx.compose.runtime.ProduceStateScope

import com.dalvatec.app.data.model.MovieDetails
import com.dalvatec.app.data.repository.WatchHistoryRepository

import kotlin.text.toIntOrNull

/** Безопасность разбора id фильма/коллапса: мусор не крашит экран. */
internal suspend fun ProduceStateScope<Long>.loadHistoryDuration(
    movie: MovieDetails,
    appContext: Context?,
) {
    // A non-numeric id returns early and leaves the state's initial value; a missing stored state
    // yields 0.
    val kp = movie.collapsId.toIntOrNull() ?: return
    value = WatchHistoryRepository(appContext!!).loadState(kp)?.durationMs ?: 0L
}
