/*
 * Draws the tail cell of a Home shelf: a fixed-size clickable card with an arrow and a label, plus
 * a caption underneath. The Button reports focus changes into a remembered flag, and that flag
 * picks the outer Box's background, either ink.focus or transparent. The Button keeps the same
 * scale and container color when focused, so this 3dp ring is the only sign of focus.
 * Focus-navigation overrides for the right and up keys are added only when the caller asks for
 * them.
 */
package com.dalvatec.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.theme.ink

/**
 * Таил-ячейка полки Home: карточка «показать всё» с фокус-кольцом 3dp.
 */
@Composable
fun SeeAllCardItem(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    cardWidth: Dp = 180.dp,
    cardHeight: Dp = 270.dp,
    /** «→» не переносит фокус (FocusRequester.Cancel). */
    rightCancel: Boolean = false,
    /** Куда уходит фокус по «↑». */
    upFocus: FocusRequester? = null,
) {
    // Only onFocusChanged writes this flag, and ringColor reads it; remember keeps it across
    // recompositions, so each focus change redraws the ring.
    var focused by remember { mutableStateOf(false) }
    // Цвет кольца вокруг карточки: виден только в фокусе.
    val ringColor = if (focused) ink.focus else Color.Transparent

    // The column is as wide as the card, so with the default 180dp the caption below is cut with
    // an ellipsis at 180dp.
    Column(modifier = modifier.width(cardWidth)) {
        // The focusProperties block is attached only if rightCancel is true or upFocus is set;
        // otherwise the chain gets a plain Modifier and default navigation applies.
        Button(
            onClick = onClick,
            modifier = Modifier
                .width(cardWidth)
                .height(cardHeight)
                .onFocusChanged { focused = it.isFocused }
                .then(if (rightCancel || upFocus != null) Modifier.focusProperties {
                    // Cancel makes a right key press leave focus on this card instead of moving it
                    // on.
                    if (rightCancel) right = FocusRequester.Cancel
                    // Sends focus to the caller's requester on the up key instead of the default
                    // search.
                    if (upFocus != null) up = upFocus
                } else Modifier),
            shape = ButtonDefaults.shape(RoundedCornerShape(12.dp)),
            scale = ButtonDefaults.scale(focusedScale = 1.0f),
            colors = ButtonDefaults.colors(
                containerColor = ink.card,
                focusedContainerColor = ink.card,
            ),
            contentPadding = PaddingValues(0.dp),
        ) {
            // The outer layer is clipped to the button's 12dp shape and painted with ringColor;
            // its 3dp padding insets the inner box, leaving a 3dp band of ring color around it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(12.dp))
                    .background(ringColor)
                    .padding(3.dp),
            ) {
                // The inner surface uses a smaller 10dp radius than the 12dp outer clip, so its
                // corners sit inside the ring.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(10.dp))
                        .background(ink.surface),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The 0.85 alpha tint makes the icon slightly dimmer than the label under
                        // it, which uses full ink.content.
                        Icon(
                            imageVector = Icons.Filled.ArrowForward,
                            contentDescription = "Все",
                            modifier = Modifier.size(36.dp),
                            tint = ink.content.copy(alpha = 0.85f),
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = "Все",
                            color = ink.content,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // The caption is limited to one line and ends in an ellipsis if it is wider than the card.
        Text(
            text = "Показать всё",
            color = ink.content,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 2.dp),
        )
    }
}
