/*
 * Draws one watch-history entry as a vertical card: a 2:3 poster with a progress strip, the title,
 * a subtitle line, and three icon buttons. Focus lives only on the buttons. The Column's
 * onFocusChanged turns the card's focused state on whenever any of them holds focus. That state
 * both colours the poster frame and triggers bringIntoView, so the whole card, not just the button
 * row, scrolls into sight. Callers aim focus at the card through modifier, which lands on Play,
 * and at its right edge through removeModifier, which lands on Remove.
 */
package com.dalvatec.app.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.dalvatec.app.data.model.PlaybackState
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.util.TrimBlackBars
import com.dalvatec.app.ui.home.remainingText

/**
 * One history card: poster with the progress bar, title, «Сезон N · серия M» (series) or the time
 * left (film), and the Play · Details · Remove buttons. [modifier] goes on Play (the card's focus
 * target), [removeModifier] on Remove (the card's right edge).
 */
@Composable
internal fun HistoryCard(
    state: PlaybackState,
    onPlay: () -> Unit,
    onDetails: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    removeModifier: Modifier = Modifier,
) {
    // This is true while any button inside the card has focus, because it is fed from hasFocus on
    // the Column.
    var focused by remember { mutableStateOf(false) }
    val wholeCard = remember { BringIntoViewRequester() }
    // Focus sits on a button under the poster; show the whole card when it enters.
    LaunchedEffect(focused) { if (focused) runCatching { wholeCard.bringIntoView() } }
    // Type unknown: a season or episode above 1 means a series (as in the Continue row).
    val isSeries = state.isSeries ?: (state.episode > 1 || state.season > 1)
    // The requester sits on the outer Column, so bringIntoView asks for the full card bounds,
    // poster included.
    Column(
        Modifier
            .fillMaxWidth()
            .bringIntoViewRequester(wholeCard)
            .onFocusChanged { focused = it.hasFocus },
    ) {
        // The 3dp band shows the focus colour around the poster while a button of the card has focus.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(12.dp))
                .background(if (focused) ink.focus else Color.Transparent)
                .padding(3.dp)
        ) {
            // The inner box clips the poster to 10dp corners inside the 3dp focus band. Its card
            // colour shows wherever the image has not drawn.
            Box(Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)).background(ink.card)) {
                // The poster URL is rewritten from http to https before loading, the TrimBlackBars
                // transformation is applied, and Crop fills the 2:3 frame.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(state.moviePoster.replace("http://", "https://"))
                        .transformations(TrimBlackBars)
                        .build(),
                    contentDescription = state.movieTitle,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // This is a 5dp dark track along the bottom edge of the poster, on which the red
                // progress fill is drawn.
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(5.dp)
                        .background(Color.Black.copy(alpha = 0.6f))
                ) {
                    // Progress is clamped to between 2% and 100% of the width. A value of 0 still
                    // shows a 2% sliver, 0.35 shows 35%, and 1.4 shows a full bar.
                    Box(Modifier.fillMaxWidth(state.progress.coerceIn(0.02f, 1f)).height(5.dp).background(DalvaTecRed))
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = state.movieTitle,
            modifier = Modifier.padding(horizontal = 2.dp),
            color = ink.content,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(Modifier.height(2.dp))
        // For a series with season 2 and episode 5, this reads «Сезон 2 · серия 5»; for a film,
        // the text comes from remainingText(state).
        Text(
            text = if (isSeries) "Сезон ${state.season} · серия ${state.episode}" else remainingText(state),
            modifier = Modifier.padding(horizontal = 2.dp),
            color = ink.content.copy(alpha = 0.5f),
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(Modifier.height(8.dp))
        // Play gets the caller's modifier and Remove gets removeModifier; Details gets a plain
        // Modifier and so has no external focus hook.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CardIconButton(Icons.Filled.PlayArrow, "Смотреть", onPlay, modifier)
            CardIconButton(Icons.Filled.Info, "О фильме", onDetails, Modifier)
            CardIconButton(Icons.Filled.Delete, "Удалить", onRemove, removeModifier)
        }
    }
}

/**
 * This is a fixed 40dp square button showing only an icon. The label is used as the content
 * description, so screen readers still name the action.
 */
@Composable
private fun CardIconButton(icon: ImageVector, label: String, onClick: () -> Unit, modifier: Modifier) {
    // A focusedScale of 1 keeps the button the same size when focused, so focus shows through the
    // red container and white content instead.
    Button(
        onClick = onClick,
        modifier = modifier.size(40.dp),
        scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.95f),
        shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ButtonDefaults.colors(
            containerColor = ink.card,
            contentColor = ink.content,
            focusedContainerColor = DalvaTecRed,
            focusedContentColor = Color.White,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // With zero content padding, the Box fills the whole 40dp button and centres the 22dp
        // icon.
        Box(Modifier.fillMaxSize(), Alignment.Center) {
            Icon(icon, contentDescription = label, modifier = Modifier.size(22.dp))
        }
    }
}

