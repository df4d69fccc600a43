/*
 * Opens the player activity for a chosen title and episode, or to resume a saved position. Each
 * overload fetches seasons through a new PlayerRepository, serializes them to JSON with Gson and
 * passes them with the start position and title metadata as intent extras. A failed or empty
 * lookup launches nothing and reports no error. Both are suspend functions and must run in a
 * coroutine.
 */
package com.dalvatec.app.ui.navigation

import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.dalvatec.app.data.model.MovieDetails
import com.dalvatec.app.data.model.PlaybackState
import com.dalvatec.app.data.repository.PlayerRepository
import com.dalvatec.app.ui.player.PlayerActivity
import kotlin.ranges.coerceAtLeast

// ─── Launch player from movie ─────────────────────────────────────────────────

internal suspend fun launchPlayer(
    context: Context,
    movie: MovieDetails,
    season: Int,
    episode: Int,
) {
    // A title without a player id has nothing to play.
    val idNum = movie.collapsId.toIntOrNull() ?: return
    val repo = PlayerRepository()
    // A failed lookup becomes null here, so the function returns without launching.
    val result = repo.getPlayer(idNum).getOrNull()
    val seasonsData = result?.seasons ?: return
    if (seasonsData.isEmpty()) return
    val intent = Intent(context, PlayerActivity::class.java).apply {
        putExtra(PlayerActivity.EXTRA_SEASONS_JSON, Gson().toJson(seasonsData))
        // Values below 1 clamp to 1, so season 0 and episode 0 start at season 1, episode 1.
        putExtra(PlayerActivity.EXTRA_START_SEASON, season.coerceAtLeast(1))
        putExtra(PlayerActivity.EXTRA_START_EPISODE, episode.coerceAtLeast(1))
        // True only for a positive requested season, so the player can tell a caller-chosen
        // episode from the clamped default.
        putExtra(PlayerActivity.EXTRA_EXPLICIT_EPISODE, season > 0)
        putExtra(PlayerActivity.EXTRA_COLLAPS_ID, idNum)
        putExtra(PlayerActivity.EXTRA_MOVIE_TITLE, movie.title)
        putExtra(PlayerActivity.EXTRA_MOVIE_POSTER, movie.poster)
        putExtra(PlayerActivity.EXTRA_MOVIE_ID, movie.id)
    }
    context.startActivity(intent)
}

// ─── Resume from the Continue row or History ──────────────────────────────────

internal suspend fun launchPlayer(context: Context, state: PlaybackState) {
    val repo = PlayerRepository()
    // A failure and a missing season list both become an empty list, which skips the launch.
    val seasons = repo.getPlayer(state.collapsId).getOrNull()?.seasons.orEmpty()
    if (seasons.isNotEmpty()) {
        context.startActivity(
            Intent(context, PlayerActivity::class.java).apply {
                putExtra(PlayerActivity.EXTRA_SEASONS_JSON, Gson().toJson(seasons))
                putExtra(PlayerActivity.EXTRA_START_SEASON, state.season)
                putExtra(PlayerActivity.EXTRA_START_EPISODE, state.episode)
                putExtra(PlayerActivity.EXTRA_COLLAPS_ID, state.collapsId)
                putExtra(PlayerActivity.EXTRA_MOVIE_TITLE, state.movieTitle)
                putExtra(PlayerActivity.EXTRA_MOVIE_POSTER, state.moviePoster)
                putExtra(PlayerActivity.EXTRA_MOVIE_ID, state.movieId)
            }
        )
    }
}
