/*
 * Draws a dialog action button 48dp tall. When focused or pressed it turns the brand red with
 * white text, and at rest its color depends on whether it is primary. The caller supplies the
 * label, the primary flag, an optional modifier and the click handler.
 */
package com.dalvatec.app.ui.common

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.DalvaTecRedPressed
import com.dalvatec.app.ui.theme.ink

/** Fixed-height dialog button; a primary button uses the raised container color, others the card color. */
@Composable
fun DialogButton(
    text: String,
    primary: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A focused scale of 1f keeps the button from growing on focus. Only a press shrinks it, to
    // 95%, and it stays red with white text while pressed.
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 0.dp),
        shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
        scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.95f),
        colors = ButtonDefaults.colors(
            containerColor = if (primary) ink.raised else ink.card,
            contentColor = ink.content,
            focusedContainerColor = DalvaTecRed,
            focusedContentColor = Color.White,
            pressedContainerColor = DalvaTecRedPressed,
            pressedContentColor = Color.White,
        ),
    ) {
        // Vertical padding is zero, so this row fills the full 48dp and centers the label
        // vertically.
        Row(
            modifier = Modifier.fillMaxHeight(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The line height equals the font size, so no extra leading pushes the label off
            // center.
            Text(
                text,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 16.sp,
            )
        }
    }
}
