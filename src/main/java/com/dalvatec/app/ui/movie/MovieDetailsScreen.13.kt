package com.dalvatec.app.ui.movie

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dalvatec.app.data.model.VoteState
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.ui.theme.dalvaTecRed
import com.dalvatec.app.ui.theme.dalvaTecRedPressed
import com.dalvatec.app.util.screenWidthDp

/** Ширина карточки похожих фильмов: видно ~2.3 карточки, но не меньше 160.dp. */
@Composable
private fun relatedCardWidth(): Dp =
    ((screenWidthDp() - 24.dp * 2 - 14.dp * 2) / 2.3f).coerceAtLeast(160.dp)

// ============================================================================
// Button
// ============================================================================

/** Кнопка оценки (👍 / 👎) со счётчиком голосов. */
@Composable
private fun VoteButton(
    up: Boolean,
    state: VoteState?,
    height: Dp,
    touchUi: Boolean,
    modifier: Modifier,
    wide: Boolean = false,
    minWidth: Dp = height,
    onClick: () -> Unit,
) {
    // A null state counts as 0 votes.
    val count = if (up) state?.likes ?: 0 else state?.dislikes ?: 0
    // Parsed as state?.my == (if up 1 else -1), so my = 1 lights the like button and -1 the
    // dislike one. Any other value, or a null state, lights neither.
    val active = state?.my == if (up) 1 else -1
    val accent = if (up) Color(0xFF4CAF50) else dalvaTecRed
    val bg = if (touchUi) ink.raised else ink.card
    // Focused and pressed colours replace the accent, so the active state shows only when the
    // button is unfocused. Focus does not enlarge it, and a press shrinks it to 95%. Padding drops
    // to 8.dp only when minWidth is below height; by default minWidth equals height, so it stays
    // 14.dp.
    Button(
        onClick = onClick,
        modifier = modifier.height(height).widthIn(min = minWidth),
        scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.95f),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
        colors = ButtonDefaults.colors(
            containerColor = bg,
            contentColor = if (active) accent else ink.content,
            focusedContainerColor = dalvaTecRed,
            focusedContentColor = Color.White,
            pressedContainerColor = dalvaTecRedPressed,
            pressedContentColor = Color.White,
        ),
        contentPadding = PaddingValues(horizontal = if (minWidth >= height) 14.dp else 8.dp, vertical = 0.dp),
    ) {
        // With wide, the row spans the button so the content is centred across its full width.
        Row(
            modifier = Modifier.fillMaxHeight().then(if (wide) Modifier.fillMaxWidth() else Modifier),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (up) Icons.Filled.ThumbUp else Icons.Filled.ThumbDown,
                contentDescription = if (up) "Нравится" else "Не нравится",
                modifier = Modifier.size(22.dp),
            )
            // A zero count drops both the number and its spacer, leaving the icon alone and
            // centred.
            if (count > 0) {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = count.toString(),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
