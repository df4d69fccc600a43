/*
 * Builds the focusable back control and the row that hosts a screen's secondary header.
 * HeaderBackButton keeps its own focus flag, which onFocusChanged writes and the inner boxes read
 * to pick the fill and glyph tint, so focus alone drives the colours. Its preview key handler sees
 * D-pad events before the button does. Down goes to onDown when one is given and otherwise to
 * onExitToContent, Right always goes to onExitToContent, and Up and Left are consumed.
 * ScreenHeaderRow fixes the header height and padding and lays its children out from the start,
 * vertically centred.
 */
package com.dalvatec.app.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon

import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.common.ICON_BG_PADDING
import com.dalvatec.app.ui.common.headerHeight
import com.dalvatec.app.ui.common.headerStartPadding
import com.dalvatec.app.ui.common.iconButtonSize
import com.dalvatec.app.ui.common.screenGutter
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.util.isPhone

/**
 * `Назад` button on a rounded-square fill, pinned at the start of a screen's secondary
 * header row. Ink glyph on a translucent fill when unfocused; white glyph on red when focused.
 */
@Composable
fun HeaderBackButton(
    onClick: () -> Unit,
    onExitToContent: () -> Unit,
    modifier: Modifier = Modifier,
    onDown: (() -> Unit)? = null,
) {
    // The focus flag is written by onFocusChanged and read by the fill and tint choices below.
    // remember keeps it across recompositions.
    var isFocused by remember { mutableStateOf(false) }
    val buttonSize = iconButtonSize
    val shape = RoundedCornerShape(8.dp)
    // OK is handled by [Button]'s own click; the key handler only drives D-pad exit.
    val onKey: (KeyEvent) -> Boolean = remember(onExitToContent, onDown) {
        { event ->
            if (event.type != KeyEventType.KeyDown) false else when (event.key) {
                // Only KeyDown events reach this branch; key-up and non-directional keys return
                // false and pass through. With onDown null, Down falls back to onExitToContent.
                // Returning true consumes the event.
                Key.DirectionDown -> {
                    (onDown ?: onExitToContent)()
                    true
                }
                // Right ignores onDown and always exits to the content.
                Key.DirectionRight -> {
                    onExitToContent()
                    true
                }
                // Swallow so focus can't leave the button in these directions.
                Key.DirectionUp, Key.DirectionLeft -> true
                else -> false
            }
        }
    }
    // A focused scale of 1 stops the button growing on focus, so focus shows only through the
    // colour swap inside.
    Button(
        onClick = onClick,
        modifier = modifier
            .size(buttonSize)
            .onFocusChanged { isFocused = it.isFocused }
            .onPreviewKeyEvent(onKey),
        scale = ButtonDefaults.scale(focusedScale = 1f),
        shape = ButtonDefaults.shape(shape = shape),
        // Transparent container; the fill is drawn by the inner box.
        colors = ButtonDefaults.colors(
            containerColor = Color.Transparent,
            focusedContainerColor = Color.Transparent,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // The outer box takes the full button size and ICON_BG_PADDING insets it, so the visible
        // square is smaller than the focus target.
        Box(Modifier.size(buttonSize).padding(ICON_BG_PADDING), Alignment.Center) {
            // Background fill behind the glyph; switches to red when focused.
            val bg = if (isFocused) DalvaTecRed else ink.content.copy(alpha = if (isPhone()) 0.20f else 0.12f)
            // Clipping before drawing the background makes the fill follow the same 8 dp rounded
            // shape that the button uses.
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(shape)
                    .background(bg),
                Alignment.Center,
            ) {
                // The glyph is half the button size, for example 24 dp for a 48 dp button. The
                // string is its content description.
                Icon(
                    Icons.Filled.ArrowBack,
                    "Назад",
                    Modifier.size(buttonSize * 0.5f),
                    tint = if (isFocused) Color.White else ink.content,
                )
            }
        }
    }
}

/**
 * Row host for a screen's secondary header. Fixed [headerHeight]; children vertically centered.
 */
@Composable
fun ScreenHeaderRow(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // The caller's modifier comes first, so the full width, fixed height and padding are applied
    // after anything it adds.
    Row(
        modifier
            .fillMaxWidth()
            .height(headerHeight)
            .padding(start = headerStartPadding, end = screenGutter),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Children run in RowScope, so they can use weight or align to share the width left after
        // the back button.
        content()
    }
}
