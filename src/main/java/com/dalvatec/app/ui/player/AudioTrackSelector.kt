/*
 * Shows a full-screen dimmed overlay that lists audio track names and reports which one the user
 * picks. The list opens at the current index. One shared FocusRequester is attached only to the
 * row at that index and asked for focus once on entry. A tap passes the row index to
 * onAudioSelected, and the header forwards onClose.
 */
package com.dalvatec.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun AudioTrackSelector(
    audioNames: List<String>,
    currentIndex: Int,
    onAudioSelected: (Int) -> Unit,
    onClose: () -> Unit
) {
    // If currentIndex is -1, the initial scroll is clamped to item 0 and no row carries this
    // requester.
    val focusRequester = remember { FocusRequester() }
    // Список сразу прокручен к текущей дорожке
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = currentIndex.coerceAtLeast(0))

    // Фокус на текущей дорожке при открытии; если её строки нет, ошибка игнорируется
    LaunchedEffect(Unit) {
        try { focusRequester.requestFocus() } catch (_: Exception) {}
    }

    // The background comes before windowInsetsPadding, so the dim also covers the system bar areas
    // while the content stays inside the safe area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.9f))
            .focusable()
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(48.dp)
        ) {
            // The hint shows the track count, so three names give "Доступно: 3". The header's
            // trailing content is left empty.
            PlayerSheetHeader(
                hint = "Доступно: ${audioNames.size}",
                onClose = onClose
            ) {
            }

            Spacer(modifier = Modifier.height(24.dp))

            LazyColumn(
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(vertical = 8.dp)
            ) {
                itemsIndexed(audioNames) { index, name ->
                    val isSelected = index == currentIndex
                    // The remembered lambda is keyed on the callback and index, so it is rebuilt
                    // only when either one changes. At most one row, the one equal to
                    // currentIndex, gets the requester.
                    PlayerOptionRow(
                        title = name,
                        selected = isSelected,
                        onClick = remember(onAudioSelected, index) { { onAudioSelected(index) } },
                        modifier = if (isSelected) Modifier.focusRequester(focusRequester) else Modifier
                    )
                }
            }
        }
    }
}
