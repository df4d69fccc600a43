package com.dalvatec.app.ui.movie

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dalvatec.app.data.model.Season
import com.dalvatec.app.ui.home.rememberMinimalBringIntoViewSpec
import com.dalvatec.app.ui.theme.ink
import kotlin.ranges.coerceAtLeast

/**
 * The season switcher and episode picker.
 */
@Composable
private fun EpisodesSection(
    seasons: List<Season>,
    current: Pair<Int, Int>?,
    watched: Set<Pair<Int, Int>>,
    seasonsFocus: FocusRequester,
    episodesFocus: FocusRequester,
    upFocus: FocusRequester,
    downFocus: FocusRequester,
    menuFocus: FocusRequester,
    onEnter: () -> Unit,
    onPick: (season: Int, episode: Int) -> Unit,
) {
    // Start on the season that actually holds the current episode.
    var seasonIdx by remember(current, seasons) {
        // seasonIdx holds a season number, not a list position. It is reset whenever current or
        // seasons change, which drops a season picked by focus. seasons must not be empty, or
        // first() throws.
        mutableIntStateOf(
            current?.first?.takeIf { s -> seasons.any { it.season == s } }
                ?: seasons.first().season
        )
    }
    // If seasonIdx matches no season in the list, the first season is shown.
    val season = seasons.firstOrNull { it.season == seasonIdx } ?: seasons.first()

    // This is 0 when current is in another season, or its episode is missing (indexOfFirst gives
    // -1). For current = (2, 5) with season 2 holding episodes 1..8, it is 4, and the rail scrolls
    // to item 3.
    val startIndex =
        if (current == null || current.first != season.season) 0
        else season.episodes.indexOfFirst { it.episode == current.second }.coerceAtLeast(0)
    val listState = rememberLazyListState()
    // Scroll to the episode before the current one, so both are in view.
    LaunchedEffect(season.season, startIndex) {
        // Any exception from the scroll is dropped. The effect reruns on every season switch, so
        // changing seasons resets the rail's position.
        runCatching { listState.scrollToItem((startIndex - 1).coerceAtLeast(0)) }
    }
    // The season row is shown only when there is more than one season.
    val showSeasons = seasons.size > 1
    // Tracks whether focus is inside the section, so onEnter fires once per entry.
    val sectionFocused = remember { mutableStateOf(false) }
    val bringIntoView = rememberMinimalBringIntoViewSpec()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged {
                // The check runs before the flag is updated. hasFocus also covers child focus, so
                // moving between the two rows does not fire onEnter again.
                if (it.hasFocus && !sectionFocused.value) onEnter()
                sectionFocused.value = it.hasFocus
            },
    ) {
        Text(
            text = "Серии",
            modifier = Modifier.padding(bottom = 10.dp),
            color = ink.content,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The minimal bring-into-view spec applies to both the season and episode rows.
        CompositionLocalProvider(LocalBringIntoViewSpec provides bringIntoView) {
        if (showSeasons) {
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(seasonsFocus)
                    .focusRestorer()
                    // Explicit exits: DPAD-down goes to the episode rail, DPAD-up to upFocus.
                    .focusProperties {
                        down = if (episodesFocus != FocusRequester.Default) episodesFocus else FocusRequester.Default
                        up = if (upFocus != FocusRequester.Default) upFocus else FocusRequester.Default
                    },
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
            ) {
                // Season numbers are the item keys, so they must be unique within the list.
                items(seasons, key = { it.season }) { s ->
                    SeasonChip(
                        label = "Сезон ${s.season}",
                        selected = s.season == season.season,
                        onFocus = { seasonIdx = s.season },
                    )
                }
            }
        }

        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (episodesFocus != FocusRequester.Default) Modifier.focusRequester(episodesFocus) else Modifier)
                .focusRestorer()
                .focusProperties {
                    // Explicit DPAD-up/down exits.
                    if (downFocus != FocusRequester.Default) down = downFocus
                    // DPAD-up goes to menuFocus even when the season row is shown above.
                    up = menuFocus
                },
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        ) {
            // Keys are "season-episode", so episode numbers must be unique within a season.
            itemsIndexed(season.episodes, key = { _, it -> "${it.season}-${it.episode}" }) { index, ep ->
                val isCurrent = current != null && current.first == ep.season && current.second == ep.episode
                // watched is matched on (season, episode) pairs.
                val isWatched = ep.season to ep.episode in watched
                val hasProgress =
                    current != null && current.first == ep.season && current.second == ep.episode
                EpisodeTile(
                    season = ep.season,
                    episode = ep.episode,
                    title = ep.title,
                    isCurrent = isCurrent,
                    isWatched = isWatched,
                    thumb = ep.thumb,
                    durationMs = ep.durationMs,
                    // Only the current episode has a resume position.
                    hasResumeHere = hasProgress,
                    // The tile at startIndex (the current episode, or the first one) takes
                    // downFocus; every tile exits DPAD-up to menuFocus.
                    requester = if (index == startIndex) downFocus else null,
                    exitUp = menuFocus,
                    onOpen = { onPick(ep.season, ep.episode) },
                )
            }
        }
        }
    }
}
