package com.dalvatec.app.ui.movie

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.dalvatec.app.data.model.AuthUser
import com.dalvatec.app.data.model.MovieCard
import com.dalvatec.app.data.model.MovieDetails
import com.dalvatec.app.data.model.Season
import com.dalvatec.app.ui.comments.CommentsSection
import com.dalvatec.app.ui.theme.ink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun MovieInfoItem(
    details: MovieDetails,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A blank director or actors value drops its whole line, and with both blank the column is
        // empty.
        if (details.director.isNotBlank()) {
            Text(
                text = "Режиссёр: ${details.director}",
                color = ink.content.copy(alpha = 0.6f),
                fontSize = 13.sp,
                lineHeight = 18.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (details.actors.isNotBlank()) {
            // The gap is added only when the director line is shown above, so the actors line
            // never starts with empty space.
            if (details.director.isNotBlank()) Spacer(Modifier.height(6.dp))
            Text(
                text = "В ролях: ${details.actors}",
                color = ink.content.copy(alpha = 0.6f),
                fontSize = 13.sp,
                lineHeight = 18.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun EpisodesItem(
    episodesFocusA: FocusRequester,
    episodesFocusB: FocusRequester,
    preferFocusC: Boolean,
    focusOnA: FocusRequester,
    focusOnB: FocusRequester,
    altFlag: Boolean,
    altFocusA: FocusRequester,
    altFocusB: FocusRequester,
    lastFocus: FocusRequester,
    scope: CoroutineScope,
    listState: LazyListState,
    startIndex: Int,
    onPlay: (MovieDetails, Int, Int) -> Unit,
    details: MovieDetails,
    seasonsState: MutableState<List<Season>?>,
    selectedEpisodeState: MutableState<Pair<Int, Int>>,
    episodeKeysState: State<Set<Pair<Int, Int>>>,
    playedFlagState: MutableState<Boolean>,
) {
    val seasons by seasonsState
    // A delegated property cannot be smart-cast, so the value is copied to a local to treat it as
    // non-null below.
    val cur = seasons
    // Null means seasons are not loaded yet and shows the skeleton. An empty list still goes to
    // EpisodesSection.
    if (cur == null) {
        EpisodesSkeleton()
    } else {
        val sel by selectedEpisodeState
        val keys by episodeKeysState
        var playedFlag by playedFlagState
        // onLoad scrolls the outer list to startIndex, and each call launches a new animated
        // scroll in scope.
        EpisodesSection(
            seasons = cur,
            selected = sel,
            episodeKeys = keys,
            episodesFocusA = episodesFocusA,
            episodesFocusB = episodesFocusB,
            focusOnA = if (preferFocusC) focusOnA else focusOnB,
            focusOnB = if (altFlag) altFocusA else altFocusB,
            lastColRef = lastFocus,
            onLoad = { scope.launch { listState.animateScrollToItem(startIndex) } },
            onPlay = { season, episode ->
                // Start playback only once.
                if (!playedFlag) {
                    // The flag is set before onPlay is called, so a repeat click can never start a
                    // second playback. It lives in caller-owned state, so it outlives
                    // recomposition and keeps later clicks from playing again.
                    playedFlag = true
                    onPlay(details, season, episode)
                }
            },
        )
    }
}

@Composable
private fun RelatedItem(
    useFirst: Boolean,
    firstFocus: FocusRequester,
    useSecond: Boolean,
    secondFocus: FocusRequester,
    thirdFocus: FocusRequester,
    relatedFocusA: FocusRequester,
    relatedFocusB: FocusRequester,
    listState: LazyListState,
    scope: CoroutineScope,
    onRelatedClick: (Int) -> Unit,
    relatedFocusC: FocusRequester,
    rowIndex: Int,
    relatedState: MutableState<List<MovieCard>?>,
    selectedIndexState: MutableIntState,
) {
    val relatedItems by relatedState
    // A null related list renders as an empty row. The selected index is written back to caller
    // state, so a later composition starts from the last selected card.
    RelatedRow(
        title = "Похожие",
        items = relatedItems ?: emptyList(),
        initialFocus = relatedFocusA,
        currentFocus = if (useFirst) firstFocus else if (useSecond) secondFocus else thirdFocus,
        returnFocus = relatedFocusB,
        listState = listState,
        scope = scope,
        initialSelectedIndex = selectedIndexState.intValue,
        onSelectionChanged = { selectedIndexState.intValue = it },
        onItemClick = { onRelatedClick(it.id) },
        priorIntentFocus = relatedFocusC,
        rowIndex = rowIndex,
    )
}

@Composable
private fun CommentsItem(
    details: MovieDetails,
    onSignIn: () -> Unit,
    commentsFocus: FocusRequester,
    useFirst: Boolean,
    firstFallback: FocusRequester,
    useSecond: Boolean,
    secondFallback: FocusRequester,
    useThird: Boolean,
    thirdFallback: FocusRequester,
    lastFallback: FocusRequester,
    userState: State<AuthUser?>,
) {
    val user by userState
    // Fallback focus goes by priority: the first true flag wins, and lastFallback is used when
    // none are set.
    CommentsSection(
        movieId = details.id,
        signedIn = user != null,
        onSignIn = onSignIn,
        initialFocus = commentsFocus,
        lastColRef = when {
            useFirst -> firstFallback
            useSecond -> secondFallback
            useThird -> thirdFallback
            else -> lastFallback
        },
        onScrollTop = { },
    )
}
