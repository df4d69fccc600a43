/*
 * Draws a clickable TV card for a CollectionCard, with the cover set inside a 3dp frame that takes
 * the ink.focus color while the button holds focus. Focus changes write a remembered flag, and the
 * next recomposition reads that flag to pick the frame color. Optional FocusRequesters redirect
 * D-pad Up and Left. An optional leftAction handles Left key-downs before focus search runs.
 * CollectionCover draws the picture itself.
 */
package com.dalvatec.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import com.dalvatec.app.data.model.CollectionCard
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.theme.ink

/**
 * Cover card for a curated collection shown on the Home rails. Focus is shown by a
 * colored border around the cover instead of scaling the card.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun CollectionCardItem(
    collection: CollectionCard,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    cardWidth: Dp = 320.dp,
    cardHeight: Dp = 168.dp,
    upFocus: FocusRequester? = null,
    leftFocus: FocusRequester? = null,
    leftAction: (() -> Unit)? = null
) {
    var isFocused by remember { mutableStateOf(false) }
    // The 3dp padding is applied in both states, so the transparent color hides the frame without
    // shifting the cover by a pixel.
    val focusBorder = if (isFocused) ink.focus else Color.Transparent

    // The caller's modifier goes on this wrapper, not on the Button, so anything the caller
    // attaches sits outside the focusable element.
    Box(modifier = modifier.width(cardWidth)) {
        Button(
            onClick = onClick,
            modifier = Modifier
                .width(cardWidth)
                .height(cardHeight)
                .onFocusChanged { isFocused = it.isFocused }
                .then(
                    if (leftAction != null)
                        Modifier.onKeyEvent { event ->
                            if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
                                // Returning true consumes the key-down, so focus does not also
                                // move left. Key-ups and every other key return false and fall
                                // through to normal handling.
                                leftAction(); true
                            } else false
                        }
                    else Modifier
                )
                .then(
                    // Up goes to upFocus; left goes to leftFocus only if leftAction
                    // didn't claim it.
                    if (upFocus != null || leftFocus != null)
                        Modifier.focusProperties {
                            if (upFocus != null) up = upFocus
                            // With both requesters null, the focusProperties block is skipped and
                            // the platform's default focus search decides both directions.
                            if (leftFocus != null && leftAction == null) left = leftFocus
                        }
                    else Modifier
                ),
            scale = ButtonDefaults.scale(focusedScale = 1.0f),
            shape = ButtonDefaults.shape(shape = RoundedCornerShape(12.dp)),
            colors = ButtonDefaults.colors(
                containerColor = ink.card,
                focusedContainerColor = ink.card
            ),
            contentPadding = PaddingValues(0.dp)
        ) {
            // The 12dp clip matches the button shape, so the colored frame's corners follow the
            // button outline.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(12.dp))
                    .background(focusBorder)
                    .padding(3.dp)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                ) {
                    // The cover is clipped separately at 10dp, giving its corners their own
                    // rounding inside the frame.
                    CollectionCover(
                        collection = collection,
                        modifier = Modifier.clip(RoundedCornerShape(10.dp))
                    )
                }
            }
        }
    }
}
