/*
 * Shows a full-screen overlay for picking a season and then an episode, with two tabs that switch
 * between a season list and the episode list of the current season. Watched progress arrives as
 * (season, episode) number pairs; the season list counts them per season, while the episode list
 * receives only the episode numbers of the current season. Choosing a season reports it through
 * the callback and moves to the episode tab, so the episodes shown depend on the caller passing
 * the new season back as currentSeason. Each list opens scrolled to and focused on its current
 * item.
 */
package com.dalvatec.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dalvatec.app.data.model.Episode
import com.dalvatec.app.data.model.Season

/**
 * currentSeason and currentEpisode are season and episode numbers, not list positions; they are
 * matched against Season.season and Episode.episode.
 */
@Composable
fun MediaSelector(
    seasons: List<Season>,
    currentSeason: Int,
    currentEpisode: Int,
    watched: Set<Pair<Int, Int>> = emptySet(),
    onSeasonSelected: (Int) -> Unit,
    onEpisodeSelected: (Int) -> Unit,
    onClose: () -> Unit
) {
    // 0 = season tab, 1 = episode tab
    var tab by remember { mutableIntStateOf(0) }
    // indexOfFirst yields -1 when the current season is absent, so it is clamped to 0; with
    // seasons 1, 2, 3 and currentSeason 5 the list starts at the top.
    val currentSeasonIdx = seasons.indexOfFirst { it.season == currentSeason }.coerceAtLeast(0)

    // Translucent black layer over the player; the safe-drawing insets padding keeps the content
    // clear of system bars and display cutouts.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.85f))
            .focusable()
            .then(Modifier.windowInsetsPadding(WindowInsets.safeDrawing)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PlayerSheetHeader(
                hint = if (tab == 0) "Выбор сезона" else "Выбор серии",
                onClose = onClose
            ) {
                PlayerTab("Сезоны", tab == 0, { tab = 0 })
                Spacer(Modifier.width(12.dp))
                PlayerTab("Серии", tab == 1, { tab = 1 })
            }

            Spacer(Modifier.height(24.dp))

            if (tab == 0) {
                // Switching to the episode tab right after the callback shows the episodes of
                // whatever currentSeason the caller supplies on the next composition.
                SeasonList(seasons, watched, currentSeason, currentSeasonIdx, onSeasonSelected = { onSeasonSelected(it); tab = 1 })
            } else {
                // Falls back to the first season when currentSeason matches none of them.
                val season = seasons.firstOrNull { it.season == currentSeason } ?: seasons.first()
                // Reduces the pairs to this season's episode numbers, e.g. {(1,3),(2,1)} with
                // season 1 gives {3}.
                val watchedInSeason = watched.filter { it.first == season.season }.map { it.second }.toSet()
                EpisodeList(season.episodes, watchedInSeason, currentEpisode, onEpisodeSelected)
            }
        }
    }
}

@Composable
private fun SeasonList(
    seasons: List<Season>,
    watched: Set<Pair<Int, Int>>,
    currentSeason: Int,
    initialIdx: Int,
    onSeasonSelected: (Int) -> Unit
) {
    // The initial index only applies when the state is first created; because each tab switch
    // removes this list from composition, returning to it recomputes the starting position.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = initialIdx)
    val firstItemFocusRequester = remember { FocusRequester() }

    // Runs once each time the list enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        // The requester is only attached when the current season is in the list
        try {
            firstItemFocusRequester.requestFocus()
        } catch (e: Exception) {}
    }

    LazyColumn(
        state = listState,
        contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items(seasons) { season ->
            val isCurrent = season.season == currentSeason
            // Counts this season's episodes present in watched; for season 2 with 10 episodes and
            // watched holding (2,1) and (2,4), the count is 2 and the subtitle reports 2 watched.
            val watchedCount = season.episodes.count { watched.contains(season.season to it.episode) }
            // An empty season has watchedCount 0 and takes the first branch, so its subtitle never
            // reads as fully watched.
            val metaText = when {
                watchedCount == 0 -> "${season.episodes.size} серий"
                watchedCount >= season.episodes.size -> "${season.episodes.size} серий · все просмотрены"
                else -> "${season.episodes.size} серий · просмотрено $watchedCount"
            }
            PlayerOptionRow(
                title = "Сезон ${season.season}",
                selected = isCurrent,
                onClick = { onSeasonSelected(season.season) },
                modifier = if (isCurrent) Modifier.focusRequester(firstItemFocusRequester) else Modifier,
                subtitle = metaText,
                badgeIcon = season.episodes.isNotEmpty() && watchedCount >= season.episodes.size
            )
        }
    }
}

@Composable
private fun EpisodeList(
    episodes: List<Episode>,
    watched: Set<Int>,
    currentEpisode: Int,
    onEpisodeSelected: (Int) -> Unit
) {
    // Same -1-to-0 clamping as the season index, so an unknown currentEpisode starts the list at
    // the first episode.
    val initialIdx = episodes.indexOfFirst { it.episode == currentEpisode }.coerceAtLeast(0)
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = initialIdx)
    val firstItemFocusRequester = remember { FocusRequester() }

    LaunchedEffect(Unit) {
        // The requester is only attached when the current episode is in the list
        try {
            firstItemFocusRequester.requestFocus()
        } catch (e: Exception) {}
    }

    LazyColumn(
        state = listState,
        contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items(episodes) { episode ->
            val isCurrent = episode.episode == currentEpisode
            val isWatched = watched.contains(episode.episode)
            PlayerOptionRow(
                title = "Серия ${episode.episode}",
                selected = isCurrent,
                onClick = { onEpisodeSelected(episode.episode) },
                modifier = if (isCurrent) Modifier.focusRequester(firstItemFocusRequester) else Modifier,
                subtitle = episode.title,
                badge = if (isWatched) "Просмотрено" else null,
                badgeIcon = isWatched
            )
        }
    }
}
