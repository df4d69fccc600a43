/*
 * Renders the episodes section of a TV detail screen: an optional row of season tabs above a
 * horizontal row of episode buttons for the season the caller passes as displayedSeason. A season
 * tab only writes its index into the shared selectedSeasonIndex. An episode button looks up a
 * saved position in DalvatecPlayerResumeStore under the episode's playback key and hands it to the
 * click callback. Episodes whose key is in playerAttached get an inline player that writes
 * progress to the same store entry. Focus requesters from the caller link the tabs, episodes and
 * player to the rest of the screen.
 */
package com.dalvatec.app.ui.movie

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.OutlinedButtonDefaults
import androidx.tv.material3.Text
import com.dalvatec.app.data.model.Episode
import com.dalvatec.app.data.model.Season

/**
 * displayedPair holds a season number and an episode number marking the button that takes
 * focusEpisodeReturnRequester. A new playerLayoutCycle value rebuilds every inline player.
 */
@Composable
private fun episodesRow(
    showSeasons: Boolean,
    seasons: List<Season>,
    focusSeasonTabRequester: FocusRequester,
    focusEpisodeRequester: FocusRequester,
    focusEpisodeReturnRequester: FocusRequester,
    backToDetailsFocusRequester: FocusRequester,
    playerFocusRequester: FocusRequester,
    selectedSeasonIndex: MutableIntState,
    episodesListState: LazyListState,
    displayedSeason: Season,
    displayedPair: Pair<Int, Int>?,
    playerAttached: Set<String>,
    playerLayoutCycle: Int,
    onEpisodeClickWithPlayerPos: (Episode, Long?) -> Unit,
    onFocusEnter: () -> Unit
) {
    // Records whether the section held focus at the previous change, so moving between children
    // inside the section does not fire onFocusEnter again.
    var hadFocus by remember { mutableStateOf(false) }
    Column(
        // Notifies only when focus moves into the section from outside
        modifier = Modifier.onFocusChanged { st ->
            if (st.hasFocus && !hadFocus) {
                onFocusEnter()
            }
            // Updated after the check, so the next change is compared against the current state
            // and not the one before it.
            hadFocus = st.hasFocus
        }
    ) {
        // When the tabs are hidden, pressing up from an episode goes to
        // backToDetailsFocusRequester instead of the first tab.
        if (showSeasons) {
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(vertical = 4.dp)
            ) {
                // Keyed by season number, so season numbers must be unique. The first tab takes
                // focusSeasonTabRequester, and every other tab keeps its own requester per season.
                itemsIndexed(seasons, { _, season -> season.season }) { idx, season ->
                    val focusRequester = if (idx == 0) focusSeasonTabRequester else remember(season.season) { FocusRequester() }
                    // The selected tab is drawn with filled colors and the others are outlined.
                    // Clicking a tab only sets the index; this composable never changes
                    // displayedSeason itself.
                    Button(
                        onClick = { selectedSeasonIndex.intValue = idx },
                        colors = if (selectedSeasonIndex.intValue == idx) ButtonDefaults.colors() else OutlinedButtonDefaults.colors(),
                        modifier = Modifier.focusRequester(focusRequester)
                    ) {
                        Text("S${season.season}")
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
        }

        // Scrolling uses the caller's list state, so the caller can read or set the scroll
        // position of the episodes row.
        LazyRow(
            state = episodesListState,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(vertical = 4.dp)
        ) {
            // Items are keyed by season and episode number. For example, season 2 episode 5
            // becomes "2_5", so episode numbers must be unique within a season.
            itemsIndexed(
                displayedSeason.episodes,
                { _, ep -> "${displayedSeason.season}_${ep.episode}" }
            ) { idx, episode ->
                key(displayedPair, idx) {
                    // Wrapped in key(displayedPair, idx), so a change of the return target drops
                    // the remembered isFocused state and rebuilds this item's modifiers.
                    Column(modifier = Modifier.width(220.dp)) {
                        var isFocused by remember { mutableStateOf(false) }
                        // With displayedPair = (2, 5) and season 2 displayed, only the button for
                        // episode 5 gets the return requester. A null pair gives it to no button.
                        val isEpisodeReturnFocus =
                            displayedPair != null &&
                                displayedPair.first == displayedSeason.season &&
                                episode.episode == displayedPair.second
                        // The playback key uses the 1-based list position idx + 1, not
                        // episode.episode, so the third item of season 1 is keyed with position 3.
                        // The stored position may be null and is passed on unchanged.
                        Button(
                            onClick = {
                                val key =
                                    episode.episodePlaybackKey(
                                        displayedSeason.season,
                                        idx + 1
                                    )
                                onEpisodeClickWithPlayerPos(
                                    episode,
                                    DalvatecPlayerResumeStore.get(key)
                                )
                            },
                            enabled = true,
                            colors = ButtonDefaults.colors(),
                            modifier = Modifier
                                .fillMaxWidth()
                                .ifTrue(idx == 0) {
                                    // The first button always takes focusEpisodeRequester. It can
                                    // also take the return requester when it is the return target.
                                    focusRequester(focusEpisodeRequester)
                                }
                                .ifTrue(isEpisodeReturnFocus) {
                                    focusRequester(focusEpisodeReturnRequester)
                                }
                                .focusProperties {
                                    // Pressing up from any episode goes to the first season tab,
                                    // whatever tab is selected.
                                    up = if (showSeasons) focusSeasonTabRequester else backToDetailsFocusRequester
                                }
                                .onFocusEvent { st ->
                                    isFocused = st.hasFocus
                                }
                        ) {
                            // A focused title may show three lines instead of two.
                            Text(episode.title, maxLines = if (isFocused) 3 else 2)
                        }
                        run {
                            // Built the same way as in onClick, so resume lookups, progress writes
                            // and the playerAttached check all use the same store entry.
                            val epKey =
                                episode.episodePlaybackKey(
                                    displayedSeason.season,
                                    idx + 1
                                )
                            // The player appears only for attached episodes with a non-null,
                            // non-blank URL after trimming. The streamUrl!! below relies on this
                            // check.
                            if (
                                playerAttached.contains(epKey) &&
                                episode.streamUrl?.trim()?.isNotEmpty() == true
                            ) {
                                Column(
                                    modifier =
                                        Modifier
                                            .width(220.dp)
                                            .padding(top = 4.dp)
                                ) {
                                    // Because playerLayoutCycle is part of the key, a new cycle
                                    // value disposes this player and creates a new one, which
                                    // reads its initial position from the store again.
                                    key("ep_${epKey}_cycle_$playerLayoutCycle") {
                                        // Every inline player uses the same playerFocusRequester.
                                        // Each progress tick overwrites the stored position for
                                        // epKey. On back at the edge, the stored position is
                                        // flushed with the flag set to true before focus moves to
                                        // backToDetailsFocusRequester.
                                        DalvatecPlayerLayout(
                                            streamUrls = listOf(episode.streamUrl!!),
                                            preferredSubtitleLang = "ru",
                                            initialPositionMs =
                                                DalvatecPlayerResumeStore.getBumpPendingIfNeeded(epKey),
                                            requestWindowStyle = false,
                                            requestWindowSizeClass = VIDEO_AND_NAV_BAR,
                                            autoRequestWindowStyleVideoNav = false,
                                            requestWindowOrientation = landscape,
                                            autoRequestWindowOrientation = false,
                                            onProgressTick = { posMs ->
                                                DalvatecPlayerResumeStore.put(
                                                    epKey,
                                                    posMs
                                                )
                                            },
                                            useVlc = true,
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .focusRequester(playerFocusRequester),
                                            onBackAtEdgeOverride = {
                                                DalvatecPlayerResumeStore.flushTo(
                                                    epKey,
                                                    DalvatecPlayerResumeStore.get(epKey),
                                                    true
                                                )
                                                backToDetailsFocusRequester.requestFocus()
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
