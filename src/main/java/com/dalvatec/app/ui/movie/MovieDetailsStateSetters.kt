/*
 * Wraps reads and writes of Compose state holders for movie details in small functions, so callers
 * pass the holder and the value instead of touching value or intValue themselves. Setters assign
 * inside run, which executes its block at once and adds no behaviour of its own, and getters
 * return the value currently held. Composables that read a holder are invalidated when a setter
 * changes its value.
 */
package com.dalvatec.app.ui.movie

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dalvatec.app.data.model.AuthUser
import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.data.model.MovieDetails
import com.dalvatec.app.data.model.Season
import com.dalvatec.app.data.model.VoteState
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.ui.theme.shimmerBrush

/**
 * Replaces the held details outright, so nothing from the previous value is kept.
 */
private fun setMovieDetails(state: MutableState<MovieDetails?>, details: MovieDetails) {
run { state.value = details }
}

private fun setError(state: MutableState<Throwable?>, e: Throwable) {
run { state.value = e }
}

/**
 * Writes through intValue, so the Int is stored without boxing, and no bounds check is made: a
 * negative or too large index is stored as given.
 */
private fun setFocusedIndex(state: MutableIntState, index: Int) {
run { state.intValue = index }
}

private fun setVoteState(state: MutableState<VoteState?>, voteState: VoteState) {
run { state.value = voteState }
}

private fun setSeasons(state: MutableState<List<Season>>, list: List<Season>) {
run { state.value = list }
}

/**
 * Reading the set inside a composable subscribes that composable to later changes of it.
 */
private fun getSeenEpisodes(state: State<Set<Pair<Int, Int>>>): Set<Pair<Int, Int>> {
return state.value
}

private fun setSelectedEpisode(state: MutableState<Pair<Int, Int>?>, pair: Pair<Int, Int>) {
run { state.value = pair }
}

private fun setSeasonIndex(state: MutableIntState, index: Int) {
run { state.intValue = index }
}

private fun setRelatedMovies(state: MutableState<List<MovieCard>>, list: List<MovieCard>) {
run { state.value = list }
}

private fun getAuthUser(state: State<AuthUser?>): AuthUser? {
return state.value
}

/**
 * Same pattern as the other index setters: the index is stored unchecked.
 */
private fun setEpisodeIndex(state: MutableIntState, index: Int) {
run { state.intValue = index }
}

private fun getRuntimeMillis(state: State<Long>): Long {
return state.value
}

/**
 * The only setter here not marked private, so code outside this file can call it.
 */
fun setEpisodesSectionIndex(state: MutableIntState, index: Int) {
run { state.intValue = index }
}
