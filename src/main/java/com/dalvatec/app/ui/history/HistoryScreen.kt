/*
 * Builds the watch-history screen: a header row with Back, the title and a Clear button, above a
 * fixed-column grid of saved playback states. The states come from
 * WatchHistoryRepository.allStates as a flow. A null value means not read yet, so the empty
 * message appears only after a real empty read. Focus is coordinated through several
 * FocusRequesters. An effect gives first focus to the first card, or to Back when there is none.
 * Down from either header button goes to the last focused card, falling back to the first.
 * Per-card requesters and the last focused card are handed to HistoryScreenGridItem, which renders
 * each grid cell.
 */
package com.dalvatec.app.ui.history

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dalvatec.app.data.model.PlaybackState
import com.dalvatec.app.data.repository.WatchHistoryRepository
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.common.screenGutter
import com.dalvatec.app.ui.navigation.HeaderBackButton
import com.dalvatec.app.ui.navigation.ScreenHeaderRow
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.util.gridColumns
import kotlinx.coroutines.launch

/** The card's requester for a collapsId, made on first use and kept while the screen lives. */
internal fun MutableMap<Int, FocusRequester>.focusFor(collapsId: Int): FocusRequester =
    getOrPut(collapsId) { FocusRequester() }

/**
 * История просмотров: шапка (назад · заголовок · «Очистить») и сетка сохранённых состояний, новые
 * первыми, включая скрытые из «Продолжить». [onResume] — продолжить с состояния, [onMovieClick] —
 * открыть фильм по id, [onBack] — назад (кнопка в шапке и системный Back).
 */
@Composable
fun HistoryScreen(
    onResume: (PlaybackState) -> Unit,
    onMovieClick: (Int) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The repository is remembered, so the allStates flow is collected from one instance across
    // recompositions.
    val repo = remember { WatchHistoryRepository(context) }
    // null until the first read, so the empty state doesn't flash before it.
    val loaded by repo.allStates.collectAsState(initial = null)
    // Before the first read this is an empty list, so code that only needs the items can ignore
    // the null state.
    val history = loaded.orEmpty()
    val scope = rememberCoroutineScope()
    val columns = gridColumns(170.dp, 5)
    // There are separate requesters for Back, Clear and the first card, so the header and grid can
    // move focus to each other explicitly.
    val backFocus = remember { FocusRequester() }
    val clearFocus = remember { FocusRequester() }
    val firstCardFocus = remember { FocusRequester() }
    // This holds one requester per collapsId, created lazily by focusFor. It lives as long as the
    // screen, so a card keeps its requester when the grid recomposes.
    val cardFocus = remember { mutableMapOf<Int, FocusRequester>() }
    // backToCard reads this; it is passed to the grid item along with the per-card map.
    val lastFocusedCard = remember { mutableStateOf<FocusRequester?>(null) }
    // The clear action is remembered against repo and context and is invoked inside a coroutine
    // from the Clear button.
    val clearHistory = remember(repo, context) { ClearHistoryAction(repo, context) }

    /** From the header to a card: the last focused one, else the first. */
    fun backToCard() {
        // A null requester gives false through the == true comparison. If the remembered card has
        // been scrolled out of the lazy grid and detached, requestFocus throws, and runCatching
        // turns that into false too.
        val moved = runCatching { lastFocusedCard.value?.requestFocus() == true }.getOrDefault(false)
        // Falls back to the first card. If that card is not composed either, the failure is
        // swallowed and focus stays where it was.
        if (!moved) runCatching { firstCardFocus.requestFocus() }
    }

    // The handler is always enabled, so the system Back key calls onBack just as the header button
    // does.
    BackHandler(enabled = true) { onBack() }

    // First focus, once the history is read: the first card, else «назад».
    LaunchedEffect(loaded == null) {
        if (loaded == null) return@LaunchedEffect
        // Waiting one frame lets the grid compose its first card and attach firstCardFocus before
        // the request.
        withFrameNanos { }
        // If the list is non-empty but the first card cannot take focus, the code falls through to
        // Back, just as it does for an empty list.
        if (history.isNotEmpty() && runCatching { firstCardFocus.requestFocus() }.getOrDefault(false)) {
            return@LaunchedEffect
        }
        runCatching { backFocus.requestFocus() }
    }

    Column(Modifier.fillMaxSize()) {
        ScreenHeaderRow(Modifier.padding(bottom = 8.dp)) {
            // Exiting the Back button toward the content moves to Clear, and Down moves into the
            // grid through backToCard.
            HeaderBackButton(
                onClick = onBack,
                onExitToContent = { runCatching { clearFocus.requestFocus() } },
                modifier = Modifier.focusRequester(backFocus),
                onDown = { backToCard() },
            )
            Spacer(Modifier.width(16.dp))
            Icon(Icons.Filled.History, contentDescription = null, modifier = Modifier.size(28.dp), tint = ink.content)
            Spacer(Modifier.width(12.dp))
            // weight(1f) makes the title take the remaining width, which pushes the Clear button
            // to the right end of the header.
            Text("История просмотров", Modifier.weight(1f), color = ink.content, fontSize = 28.sp,
                fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Button(
                onClick = { scope.launch { clearHistory() } },
                modifier = Modifier
                    .focusRequester(clearFocus)
                    .onPreviewKeyEvent { e ->
                        // Down goes to a card; Right stays here (the header ends).
                        if (e.type != KeyEventType.KeyDown) false
                        else when (e.key) {
                            // Returning true consumes the key, so the default focus search does
                            // not also move focus. Other keys return false and keep their default
                            // handling.
                            Key.DirectionDown -> { backToCard(); true }
                            Key.DirectionRight -> true
                            else -> false
                        }
                    },
                scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.95f),
                shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
                colors = ButtonDefaults.colors(containerColor = ink.card, focusedContainerColor = DalvaTecRed),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
                content = clearButtonContent,
            )
        }

        Box(Modifier.fillMaxSize()) {
            // While loaded is still null, the else branch renders a grid with zero items instead
            // of the empty message.
            if (loaded != null && history.isEmpty()) {
                Text(
                    text = "История пуста",
                    modifier = Modifier.align(Alignment.Center),
                    color = ink.content.copy(alpha = 0.6f),
                    fontSize = 20.sp,
                )
            } else {
                // This bundles the list, column count, callbacks, repository and focus objects
                // that each grid cell needs to render and wire its card.
                val gridItem = HistoryScreenGridItem(
                    history, columns, history, onResume, onMovieClick, scope, repo, cardFocus, context,
                    firstCardFocus, backFocus, lastFocusedCard,
                )
                // The column count is fixed from gridColumns, so every row holds the same number
                // of cards.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = screenGutter, end = screenGutter, bottom = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                ) {
                    // Keyed by collapsId, the key of a saved state.
                    items(
                        count = history.size,
                        key = IndexedItemKey({ _, state -> (state as PlaybackState).collapsId }, history),
                        contentType = IndexedItemContentType(history),
                    ) { index -> gridItem.Content(this, index) }
                }
            }
        }
    }
}
