/*
 * Draws a fixed-size, focusable card that calls onClick when pressed and holds a centred arrow
 * icon above a short label. Focus is tracked in local state, and that state colours a thin ring
 * around the card. The card never scales up and its container colour does not change on focus, so
 * the ring is the only focus cue. The card can also stop D-pad RIGHT focus moves.
 */
package com.dalvatec.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.theme.ink

/**
 * Card tile with an arrow and a “See all” label, sized like a poster card.
 *
 * @param rightCancel When true, D-pad RIGHT is intercepted ([FocusRequester.Cancel]).
 */
@Composable
fun SeeAllCollectionCardItem(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  cardWidth: Dp = 320.dp,
  cardHeight: Dp = 168.dp,
  rightCancel: Boolean = true,
) {
  // Set only by the button's onFocusChanged callback below, so the ring colour follows the
  // button's focus through recomposition.
  var focused by remember { mutableStateOf(false) }
  // When unfocused the ring is transparent, so the card looks borderless while keeping the same
  // size.
  val focusColor = if (focused) ink.focus else Color.Transparent
  Box(
    modifier = modifier.width(cardWidth),
    contentAlignment = Alignment.TopStart,
  ) {
    // The button takes the same width as the outer Box, so the Box adds no extra space beside it.
    val baseMod = Modifier
      .width(cardWidth)
      .height(cardHeight)
      .onFocusChanged { focused = it.isFocused }
    // With rightCancel, a RIGHT key move from this button is cancelled and focus stays here;
    // otherwise normal focus search applies.
    val buttonModifier =
      if (rightCancel) baseMod.focusProperties { right = FocusRequester.Cancel } else baseMod
    // With focusedScale 1f and matching container colours, focus changes neither size nor fill.
    // Zero content padding lets the ring Box fill the whole button.
    Button(
      onClick = onClick,
      modifier = buttonModifier,
      scale = ButtonDefaults.scale(focusedScale = 1f),
      shape = ButtonDefaults.shape(shape = RoundedCornerShape(12.dp)),
      colors =
        ButtonDefaults.colors(
          containerColor = ink.card,
          focusedContainerColor = ink.card,
        ),
      contentPadding = PaddingValues(0.dp),
    ) {
      // The 3dp padding over focusColor forms the ring. With the default 320x168dp card, the
      // surface inside is 314x162dp.
      Box(
        modifier =
          Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(12.dp))
            .background(focusColor)
            .padding(3.dp),
      ) {
        // The 10dp corner radius sits inside the ring's 12dp outer corners.
        Box(
          modifier =
            Modifier
              .fillMaxSize()
              .clip(RoundedCornerShape(10.dp))
              .background(ink.surface),
          contentAlignment = Alignment.Center,
        ) {
          Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            // The content description repeats the visible label text.
            Icon(
              imageVector = Icons.Filled.ArrowForward,
              contentDescription = "Все",
              modifier = Modifier.size(36.dp),
              tint = ink.content.copy(alpha = 0.85f),
            )
            Spacer(modifier = Modifier.height(10.dp))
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
  }
}
