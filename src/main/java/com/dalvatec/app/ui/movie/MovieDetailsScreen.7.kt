package com.dalvatec.app.ui.movie

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text
import com.dalvatec.app.data.model.MovieDetails
import com.dalvatec.app.data.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts playback from the beginning; repeated presses are ignored while playback is starting.
private fun onPlayClick(
    onPlay: (MovieDetails, Int, Int) -> Unit,
    details: MovieDetails,
    playPendingState: MutableState<Boolean>,
) {
    if (isPlayPending(playPendingState)) return
    // Marked pending before onPlay runs, so a press arriving during the call is rejected.
    setPlayPending(playPendingState, true)
    onPlay(details, 0, 0)
}

// Toggles the favourite flag; asks for login first when the user is signed out.
private fun onFavoriteClick(
    repository: AuthRepository,
    onLoginRequired: () -> Unit,
    scope: CoroutineScope,
    actionPendingState: MutableState<Boolean>,
    details: MovieDetails,
    favoriteState: MutableState<Boolean>,
) {
    if (isActionPending(actionPendingState)) return
    // The login check comes before the pending flag is set, so sending the user to log in leaves
    // the button usable afterwards.
    if (!repository.isLoggedIn()) {
        onLoginRequired()
        return
    }
    // Set before launching, so a second press that lands before the coroutine runs is already
    // rejected.
    setActionPending(actionPendingState, true)
    scope.launch {
        try {
            if (isFavorite(favoriteState)) {
                val response = repository.removeFavorite(details.id, "movie")
                // The flag flips only on success; on failure the icon keeps its previous state.
                response.onSuccess { favoriteState.value = false }
            } else {
                val response = repository.addFavorite(details.id, "movie")
                response.onSuccess { favoriteState.value = true }
            }
        } finally {
            // Runs even if the request throws or the coroutine is cancelled; otherwise the pending
            // flag would stay set and every later favourite press would be ignored.
            setActionPending(actionPendingState, false)
        }
    }
}

@Composable
private fun PlayButtonContent(wide: Boolean, isPlayPending: Boolean) {
    Row(modifier = Modifier.fillMaxHeight().then(if (wide) Modifier.fillMaxWidth() else Modifier), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        if (isPlayPending) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
        } else {
            // No description, because the text label beside it already names the action.
            Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(if (wide) 28.dp else 24.dp))
        }
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = if (isPlayPending) "Загрузка…" else "Смотреть", fontSize = if (wide) 18.sp else 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun RowScope.FavoriteButtonContent(isFavorite: Boolean, wide: Boolean) {
    Row(modifier = Modifier.fillMaxHeight(), verticalAlignment = Alignment.CenterVertically) {
        // The description names the action a press will perform, so it switches with the state.
        Icon(imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, contentDescription = if (isFavorite) "Убрать из избранного" else "В избранное", modifier = Modifier.size(if (wide) 26.dp else 22.dp))
    }
}

/**
 * With a null left or down requester, that direction keeps the default focus search instead of a
 * fixed target.
 */
private fun Modifier.applyFocusLinksNullableLeft(leftRequester: FocusRequester?, rightRequester: FocusRequester, downRequester: FocusRequester?): Modifier = focusProperties {
    if (leftRequester != null) left = leftRequester
    right = rightRequester
    if (downRequester != null) down = downRequester
}

/**
 * Produces the same links as applyFocusLinks; the assignment order has no effect.
 */
private fun Modifier.applyFocusLinksNullableRight(leftRequester: FocusRequester, rightRequester: FocusRequester, downRequester: FocusRequester?): Modifier = focusProperties {
    right = rightRequester
    left = leftRequester
    if (downRequester != null) down = downRequester
}

private fun Modifier.applyFocusLinks(leftRequester: FocusRequester, rightRequester: FocusRequester, downRequester: FocusRequester?): Modifier = focusProperties {
    left = leftRequester
    right = rightRequester
    if (downRequester != null) down = downRequester
}

/**
 * Scrolls every time the element gains focus, however focus arrived.
 */
private fun Modifier.scrollOnFocus(scope: kotlinx.coroutines.CoroutineScope, listState: LazyListState, index: Int): Modifier = onFocusChanged { if (it.isFocused) scrollToIndex(scope, listState, index) }
