/*
 * Draws a single-line rounded chip button whose look follows its flags: selected sets the resting
 * container, text colour and weight, focus and press switch to the red palette with white content,
 * and disabled dims the text over the card colour. The large flag also widens the padding and
 * enlarges the text, so each size stays in proportion. The content is a full-height row holding
 * the label, then any trailing slot.
 */
package com.dalvatec.app.ui.common

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.DalvaTecRedPressed
import com.dalvatec.app.ui.theme.ink

// Shared chip button in three heights: default, large (with larger text and
// padding) and compact.

@Composable
fun ChipButton(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    large: Boolean = false,
    compact: Boolean = false,
    fillLabel: Boolean = false,
    enabled: Boolean = true,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // If both large and compact are true, large wins and the chip is 48.dp tall. A focusedScale of
    // 1f means focus shows only through colour, while a press shrinks the chip to 95%.
    Button(
        onClick = onClick,
        modifier = modifier.height(
            if (large) CHIP_HEIGHT_LARGE else if (compact) CHIP_HEIGHT_COMPACT else CHIP_HEIGHT
        ),
        enabled = enabled,
        scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.95f),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
        colors = ButtonDefaults.colors(
            containerColor = if (selected) ink.raised else ink.card,
            contentColor = if (selected) ink.content else ink.content.copy(alpha = 0.75f),
            focusedContainerColor = DalvaTecRed,
            focusedContentColor = Color.White,
            pressedContainerColor = DalvaTecRedPressed,
            pressedContentColor = Color.White,
            disabledContainerColor = ink.card,
            disabledContentColor = ink.content.copy(alpha = 0.3f),
        ),
        contentPadding = PaddingValues(
            horizontal = if (large) 18.dp else 14.dp,
            vertical = 0.dp,
        ),
    ) {
        // `fillLabel` lets the label take the remaining width of the row.
        Row(modifier = Modifier.fillMaxHeight(), verticalAlignment = Alignment.CenterVertically) {
            // The line height equals the font size so one line sits centred in the fixed chip
            // height; long labels end in an ellipsis instead of wrapping.
            Text(
                text = label,
                fontSize = if (large) 16.sp else 15.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                lineHeight = if (large) 16.sp else 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = if (fillLabel) Modifier.weight(1f) else Modifier,
            )
            // The trailing slot runs in this RowScope after the label, so it can use row
            // modifiers; with fillLabel it is pushed to the end.
            trailing?.invoke(this)
        }
    }
}

val CHIP_HEIGHT = 40.dp
val CHIP_HEIGHT_LARGE = 48.dp
val CHIP_HEIGHT_COMPACT = 34.dp
