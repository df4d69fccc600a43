package com.dalvatec.app.ui.navigation

import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.dalvatec.app.data.model.MovieDetails
import com.dalvatec.app.data.repository.PlayerRepository
import com.dalvatec.app.ui.player.PlayerActivity
import kotlin.ranges.coerceAtLeast

// ─── Launch player from movie ─────────────────────────────────────────────────

internal suspend fun launchPlayer(
    idNum: Int,
    context: Context,
    season: Int,
    episode: Int,
    movie: MovieDetails,
) {
    val repo = PlayerRepository()
    // A failed fetch, a null result, missing seasons or an empty list all return here without
    // opening the player.
    val result = repo.getPlayer(idNum).getOrNull()
    val seasonsData = result?.seasons ?: return
    if (seasonsData.isEmpty()) return
    val intent = Intent(context, PlayerActivity::class.java).apply {
        putExtra("seasons_json", Gson().toJson(seasonsData))
        putExtra("start_season", season.coerceAtLeast(1))
        putExtra("start_episode", episode.coerceAtLeast(1))
        // Read from the raw season, so season 0 and episode 0 still start at 1/1 but are flagged
        // as not chosen explicitly.
        putExtra("explicit_episode", season > 0)
        putExtra("collaps_id", idNum)
        putExtra("movie_title", movie.title)
        putExtra("movie_poster", movie.poster)
        putExtra("movie_id", movie.id)
    }
    context.startActivity(intent)
}
