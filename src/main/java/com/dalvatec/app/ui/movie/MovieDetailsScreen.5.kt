package com.dalvatec.app.ui.movie

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.dalvatec.app.data.model.MovieDetails
import com.dalvatec.app.data.model.Season
import com.dalvatec.app.data.model.VoteState
import com.dalvatec.app.data.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Shows the vote at once and puts the previous state back if the request fails.
private fun pressVote(repository: AuthRepository, onLoginRequired: () -> Unit, scope: CoroutineScope, state: MutableState<VoteState?>, details: MovieDetails, type: Int) {
    // Without a login, only the login callback runs and the vote state stays unchanged.
    if (!repository.isLoggedIn()) return onLoginRequired()
    val current = state.value ?: VoteState()
    // Pressing the vote already held clears it to 0, and pressing the other one switches. With my
    // = 1, pressing 1 sends 0 and pressing -1 sends -1.
    val next = if (current.my == type) 0 else type
    // The raw value is kept, so a failure can put back null rather than an empty VoteState.
    val previous = state.value
    // Each count loses the old vote and gains the new one. Likes 10, dislikes 3, my = 1, pressing
    // -1 gives likes 9, dislikes 4.
    val optimistic = current.copy(
        likes = current.likes - (if (current.my == 1) 1 else 0) + (if (next == 1) 1 else 0),
        dislikes = current.dislikes - (if (current.my == -1) 1 else 0) + (if (next == -1) 1 else 0),
        my = next
    )
    state.value = optimistic
    scope.launch {
        repository.vote(details.id, next).onSuccess {
            // The server's state replaces the optimistic counts.
            state.value = it
        }.onFailure {
            state.value = previous
        }
    }
}

private fun scrollTo(scope: CoroutineScope, listState: androidx.compose.foundation.lazy.LazyListState, index: Int) {
    scope.launch {
        // A failed scroll is swallowed, so it never reaches the scope.
        runCatching { listState.animateScrollToItem(index) }
    }
}

private fun requestFocusSafely(parentScope: RowScope, requester: FocusRequester) {
    // A failed focus request is ignored.
    runCatching { requester.requestFocus() }
}

private fun runCallback(callback: () -> Unit) {
    callback()
}

private fun LazyListScope.addMovieItems(
    showDescription: Boolean,
    details: MovieDetails,
    showEpisodes: Boolean,
    showRelated: Boolean,
    relatedLoading: Boolean,
    title: String,
    headerFocus: FocusRequester,
    scope: CoroutineScope,
    listState: LazyListState,
    watchFocus: FocusRequester,
    shareFocus: FocusRequester,
    showTrailer: Boolean,
    onAction: (Int, Int?, String?) -> Unit,
    likeFocus: FocusRequester,
    repository: AuthRepository,
    onLoginRequired: () -> Unit,
    dislikeFocus: FocusRequester,
    watchPosition: MutableState<*>,
    favoriteFocus: FocusRequester,
    voteState: MutableState<*>,
    favoriteState: MutableState<*>,
    trailerFocus: FocusRequester,
    trailerState: MutableState<*>,
    playerState: MutableState<*>,
    descriptionFocus: FocusRequester,
    descriptionMoreFocus: FocusRequester,
    seasons: MutableState<List<Season>?>,
    seasonsFocus: FocusRequester,
    episodesFocus: FocusRequester,
    relatedFocus: FocusRequester,
    commentsFocus: FocusRequester,
    episodesIndex: Int,
    selectedSeason: MutableState<*>,
    episodes: State<*>,
    episodesShown: Boolean,
    onMovieClick: (Int) -> Unit,
    relatedIndex: Int,
    relatedCards: MutableState<*>,
    relatedPage: MutableIntState,
    comments: State<*>
    ) {
    // Fixed keys let each item keep its state when other sections appear or disappear.
    item(key = "header") {
        headerContent(
            title, details, headerFocus, scope, listState, watchFocus, shareFocus, showTrailer,
            onAction, likeFocus, repository, onLoginRequired, dislikeFocus, watchPosition,
            favoriteFocus, voteState, favoriteState, trailerFocus, trailerState, playerState
        )
    }
    if (showDescription) {
        item(key = "description") {
            descriptionContent(
                descriptionFocus, scope, listState, headerFocus, watchFocus, descriptionMoreFocus, details
            )
        }
    }
    if (details.director.isNotBlank() || details.actors.isNotBlank()) {
        item(key = "crew") {
            crewItem(details)
        }
    }
    if (showEpisodes) {
        val seasonList = seasons.value
        // Unknown seasons still show the section; only a known empty list hides it.
        if (seasonList == null || seasonList.isNotEmpty()) {
            item(key = "episodes") {
                episodesContent(
                    seasonsFocus, episodesFocus, showDescription, descriptionFocus, headerFocus,
                    showRelated, relatedFocus, commentsFocus, watchFocus, scope, listState,
                    episodesIndex, onAction, details, seasons, selectedSeason, episodes, watchPosition
                )
            }
        }
    }
    if (showRelated) {
        item(key = "related") {
            relatedContent(
                episodesShown, episodesFocus, showDescription, descriptionFocus, headerFocus,
                relatedFocus, watchFocus, listState, scope, onMovieClick, commentsFocus,
                relatedIndex, relatedCards, relatedPage
            )
        }
    }
    if (relatedLoading) {
        item(key = "related_loading") {
            relatedLoadingContent()
        }
    }
    // The comments item and the loading placeholder never appear together. Comments come only once
    // related loading is over.
    if (!relatedLoading) {
        item(key = "comments") {
            commentsContent(
                details, onLoginRequired, commentsFocus, showRelated, relatedFocus, episodesShown,
                episodesFocus, showDescription, descriptionFocus, headerFocus, comments
            )
        }
    }
}
