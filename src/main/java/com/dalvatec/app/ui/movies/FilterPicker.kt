/*
 * Shows the options as value/label pairs in a modal list and reports the chosen value through
 * onPick, while onDismiss handles a dismiss request. The selected value drives three things: where
 * the list starts scrolled, which row receives D-pad focus, and which row is styled as active with
 * a check mark. Picking an option only calls onPick and never calls onDismiss, so the dialog stays
 * in composition until the caller stops showing it.
 */
package com.dalvatec.app.ui.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.ui.theme.DalvaTecRed

/** Scrollable filter/sort list that scrolls the selected option into view. */
@Composable
fun FilterPicker(
    title: String, options: List<Pair<String, String>>, selected: String,
    onPick: (String) -> Unit, onDismiss: () -> Unit,
) {
    // If selected matches no option, indexOfFirst returns -1, which is clamped to 0, so the first
    // row receives focus. With duplicate values, the first match wins.
    val startIndex = options.indexOfFirst { it.first == selected }.coerceAtLeast(0)
    // Starts the scroll three rows above the selected one so that it shows with some context above
    // it. For example, startIndex 7 gives first visible index 4, and startIndex 2 clamps to 0.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = (startIndex - 3).coerceAtLeast(0)
    )
    // Put D-pad focus on the selected option as soon as the list opens. Waiting one
    // frame lets the lazy list compose that item before focus is requested, and
    // runCatching covers the case where it isn't attached yet.
    val pickerRequester = remember { FocusRequester() }
    // Keyed on Unit, so this runs once when the picker enters composition; a later change to
    // selected does not move focus.
    LaunchedEffect(Unit) {
        withFrameNanos { }
        runCatching { pickerRequester.requestFocus() }
    }
    // Caps the whole card at 80% of the screen height in dp; for example, a 540dp-tall screen
    // gives 432dp. The list scrolls inside whatever height remains below the title.
    val maxListHeight = (LocalConfiguration.current.screenHeightDp * 0.8f).dp
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .heightIn(max = maxListHeight)
                .background(ink.card, RoundedCornerShape(12.dp))
                .padding(vertical = 16.dp),
        ) {
            Text(
                title, Modifier.padding(start = 24.dp, end = 24.dp, bottom = 10.dp),
                color = ink.content, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
            )
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The pair is destructured so that value is what gets compared and passed to
                // onPick, while label is only displayed.
                itemsIndexed(options) { index, (value, label) ->
                    val isActive = value == selected
                    val pickerShape = ButtonDefaults.shape(RoundedCornerShape(8.dp))
                    // A focused scale of 1f keeps the focused row at its normal size, so it does
                    // not grow over neighbours that are only 2dp apart.
                    val pickerScale = ButtonDefaults.scale(focusedScale = 1f)
                    val pickerColors = ButtonDefaults.colors(
                        // The active option gets a slightly raised neutral container;
                        // the focused option turns red.
                        containerColor = if (isActive) ink.raised else Color.Transparent,
                        contentColor = ink.content,
                        focusedContainerColor = DalvaTecRed,
                        focusedContentColor = Color.White,
                    )
                    // Only the row at startIndex attaches pickerRequester, so at most one node
                    // carries it. With an empty options list, no row attaches it and the focus
                    // request fails inside runCatching.
                    Button(
                        onClick = { onPick(value) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(46.dp)
                            .then(if (index == startIndex) Modifier.focusRequester(pickerRequester) else Modifier),
                        colors = pickerColors,
                        scale = pickerScale,
                        shape = pickerShape,
                        contentPadding = PaddingValues(horizontal = 12.dp),
                    ) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // The active option is shown in bold and followed by a check mark.
                            Text(
                                label,
                                fontSize = 16.sp, fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                            // The icon has a null content description because the label next to it
                            // already carries the meaning.
                            if (isActive) Icon(Icons.Filled.Check, null, Modifier.size(20.dp))
                        }
                    }
                }
            }
        }
    }
}
