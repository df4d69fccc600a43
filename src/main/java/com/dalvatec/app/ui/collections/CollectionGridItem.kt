/*
 * Renders one focusable collection tile for a TV grid as a Button wrapping the cover art, with a
 * focus-coloured frame drawn around it. A remembered local flag, set by onFocusChanged, picks the
 * frame colour on each recomposition. The up target, left-key handler, self focus requester and
 * focus callback are each added to the modifier chain only when passed; otherwise that modifier is
 * empty and default focus behaviour applies.
 */
package com.dalvatec.app.ui.collections

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ButtonDefaults
import com.dalvatec.app.data.model.CollectionCard
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.home.CollectionCover
import com.dalvatec.app.ui.theme.ink

/**
 * One cell of the collections screen: a fixed-ratio button showing the
 * `CollectionCover` art with a border drawn while focused.
 */
@Composable
internal fun CollectionGridItem(
    collection: CollectionCard,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    upFocus: FocusRequester? = null,
    /** When set, ← invokes it instead of the default focus move. */
    leftAction: (() -> Unit)? = null,
    /** When set, this cell registers its own focus on it. */
    selfFocus: FocusRequester? = null,
    /** Fired whenever the cell receives focus. */
    onFocused: (() -> Unit)? = null,
) {
    // Remembered per call site, so each cell tracks its own focus and recomposes its frame when
    // this flag flips.
    var focused by remember { mutableStateOf(false) }
    // While unfocused, the 3dp ring below shows the button's ink.card container through the
    // transparent background.
    val border = if (focused) ink.focus else Color.Transparent
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The aspect ratio fixes height from width: a 320dp-wide cell is 168dp tall. Scale 1f and
        // the identical focused container colour mean the frame is the only visual focus cue.
        Button(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 8.4f)
                .then(if (selfFocus != null) Modifier.focusRequester(selfFocus) else Modifier)
                .onFocusChanged {
                    focused = it.isFocused
                    // Runs on each gain of focus, never on loss.
                    if (it.isFocused) onFocused?.invoke()
                }
                .then(
                    if (leftAction != null) Modifier.onKeyEvent { ev ->
                        // ← runs the provided action and consumes the key.
                        if (ev.type == KeyEventType.KeyDown && ev.key == Key.DirectionLeft) {
                            leftAction()
                            // Returning true stops the default leftward focus move; the matching
                            // KeyUp and every other key return false and pass on.
                            true
                        } else false
                    } else Modifier
                )
                .then(if (upFocus != null) Modifier.focusProperties { up = upFocus } else Modifier),
            scale = ButtonDefaults.scale(focusedScale = 1f),
            shape = ButtonDefaults.shape(shape = RoundedCornerShape(12.dp)),
            colors = ButtonDefaults.colors(containerColor = ink.card, focusedContainerColor = ink.card),
            contentPadding = PaddingValues(0.dp)
        ) {
            // Clipped to the button's 12dp corners and padded by 3dp, so the background shows only
            // as a 3dp frame around the cover.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(12.dp))
                    .background(border)
                    .padding(3.dp)
            ) {
                Box(modifier = Modifier.fillMaxSize()) {
                    // The smaller 10dp radius keeps the cover's corners inside the frame's rounded
                    // edge.
                    CollectionCover(collection, Modifier.clip(RoundedCornerShape(10.dp)))
                }
            }
        }
    }
}
