/*
 * Shows song lyrics according to a LyricsState: a white spinner while loading, a centered message
 * when there are none, and loaded lyrics either as one scrolling block of plain text or as a timed
 * line list. The timed list finds the active line from the player position, scrolls so that line
 * stays near the top, and fades each line by whether it is past, active or still to come.
 */
package com.syreno.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syreno.app.data.LyricLine
import com.syreno.app.player.PlayerConnection

@Composable
fun LyricsView(
    state: LyricsState,
    player: PlayerConnection,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        when (state) {
            LyricsState.Loading -> CircularProgressIndicator(color = Color.White)
            LyricsState.Missing -> Text(
                "Текста пока нет",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            is LyricsState.Loaded -> {
                // Timed lyrics take priority, and the plain text is shown only when synced is
                // null.
                val synced = state.lyrics.synced
                if (synced != null) {
                    SyncedLyrics(synced, player)
                } else {
                    // The plain text scrolls inside its own area, so long lyrics don't overflow
                    // the box.
                    Text(
                        text = state.lyrics.plain,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(vertical = 16.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun SyncedLyrics(lines: List<LyricLine>, player: PlayerConnection) {
    val listState = rememberLazyListState()
    // Last line that has started, looking 300 ms ahead of the playback position.
    val current = lines.indexOfLast { it.timeMs <= player.position + 300 }
    // Keyed on the line index, so the scroll runs once per line change and not on every position
    // update. Before the first timestamp, current is -1, nothing scrolls and every line stays at
    // 0.3 alpha.
    LaunchedEffect(current) {
        // The scroll is skipped while any scroll is in progress, so a drag the user has started
        // isn't interrupted.
        if (current >= 0 && !listState.isScrollInProgress) {
            listState.animateScrollToItem((current - 2).coerceAtLeast(0))
        }
    }
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 24.dp)) {
        itemsIndexed(lines) { index, line ->
            val color by animateColorAsState(
                targetValue = when {
                    index == current -> Color.White
                    // Passed lines use half alpha and upcoming lines use 0.3, and the color change
                    // animates.
                    index < current -> Color.White.copy(alpha = 0.5f)
                    else -> Color.White.copy(alpha = 0.3f)
                },
                label = "line",
            )
            Text(
                text = line.text.ifEmpty { "♪" },
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = color,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
            )
        }
    }
}
