/*
 * Renders one episode of a lazy list as a fixed 110 by 64 dp pill button. The button shows the
 * episode number, with the episode's own title below it when that title adds something. The tile
 * is marked current or watched by matching the pair (season number, episode number) against the
 * caller's current pair and watched set, which gives a red border or a green check mark. A click
 * passes the season and episode to onPick, and focus properties send D-pad moves out of the row to
 * the focus requesters the caller supplies.
 */
package com.dalvatec.app.ui.movie

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text

import com.dalvatec.app.data.model.Episode
import com.dalvatec.app.data.model.Season
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.DalvaTecRedPressed
import com.dalvatec.app.ui.theme.ink

/**
 * index selects the episode from items; only the tile at startIndex attaches episodesFocus, so the
 * caller can move focus straight to that tile.
 */
@Composable
fun LazyItemScope.EpisodeTile(
    index: Int,
    items: List<Episode>,
    current: Pair<Int, Int>?,
    season: Season,
    watched: Set<Pair<Int, Int>>,
    startIndex: Int,
    episodesFocus: FocusRequester,
    multi: Boolean,
    seasonsFocus: FocusRequester,
    upFocus: FocusRequester,
    downFocus: FocusRequester,
    menuFocus: FocusRequester,
    onPick: (Season, Episode) -> Unit,
) {
    val it = items[index]
    // A null current never equals a pair, so no tile is current; for season 2 episode 5 both
    // checks look up Pair(2, 5).
    val isCurrent = current == Pair(season.season, it.episode)
    val isWatched = watched.contains(Pair(season.season, it.episode))
    val hasTitle = it.title.trim().isNotBlank() && !it.title.contains("серия", ignoreCase = true)
    // Local focus flag fed by onFocusChanged below; it switches the number label to white while
    // the tile is focused.
    var focused by remember { mutableStateOf(false) }

    // Обёртка: кнопка-пилюля + чекмарк справа-сверху
    Box {
        Button(
            onClick = { onPick(season, it) },
            shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
            colors =
                ButtonDefaults.colors(
                    containerColor = ink.card,
                    contentColor = ink.content,
                    focusedContainerColor = DalvaTecRed,
                    focusedContentColor = Color.White,
                    pressedContainerColor = DalvaTecRedPressed,
                    pressedContentColor = Color.White,
                ),
            scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.95f),
            contentPadding = PaddingValues(0.dp), // вся площадь = пилюля
            modifier =
                Modifier
                    .onFocusChanged { focused = it.isFocused }
                    .width(110.dp)
                    .height(64.dp)
                    .then(
                        if (isCurrent) {
                            // Uses the same 8 dp corners as the button shape, so the outline of
                            // the current episode follows the pill even when the tile is not
                            // focused.
                            Modifier.border(2.dp, DalvaTecRed, RoundedCornerShape(8.dp))
                        } else {
                            Modifier
                        },
                    ).then(if (index == startIndex) Modifier.focusRequester(episodesFocus) else Modifier)
                    .focusProperties {
                        // вверх — к сезонам, если их несколько; с первой серии влево — в меню
                        up = if (multi) seasonsFocus else upFocus
                        down = downFocus
                        // Only the first tile overrides left, sending focus out of the row to
                        // menuFocus; other tiles keep the default left move to their neighbour.
                        if (index == 0) left = menuFocus
                    },
        ) {
                val displayTitle = episodeDisplayTitle(it)

                Text(
                    text = displayTitle,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black,
                    color = if (isCurrent || focused) Color.White else ink.content,
                    maxLines = 1,
                )

                // The title line is skipped when blank or when it contains 'серия' in any case, so
                // a title like 'Серия 3' is not shown under the number label.
                if (it.title.trim().isNotBlank() && !it.title.contains("серия", ignoreCase = true)) {
                    Text(
                        it.title.trim(),
                        fontSize = 10.sp,
                        color = ink.muted,
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    )
                }

        }

        // Declared after the button inside the Box so the check mark draws on top, pinned 4 dp
        // from the top and 7 dp from the end edge.
        if (isWatched) {
            Text(
                text = "✓",
                fontSize = 12.sp,
                color = Color(0xFF4CAF50),
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 4.dp, end = 7.dp),
            )
        }
    }
}

// The tile's label: the episode number; a real episode title shows below it.
private fun episodeDisplayTitle(episode: Episode): String = "Серия ${episode.episode}"
