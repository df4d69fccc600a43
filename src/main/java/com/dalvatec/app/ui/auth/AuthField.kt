package com.dalvatec.app.ui.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.ink

/**
 * A form field typed on the on-screen keyboard: its label and value (dots for a password), outlined
 * in red while it is the [active] field the keys type into; a click picks it.
 */
@Composable
fun AuthField(
    label: String,
    value: String,
    active: Boolean,
    masked: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val stroke = BorderStroke(2.dp, if (active) DalvaTecRed else ink.outline)
    Button(
        onClick = onClick,
        modifier = modifier,
        scale = ButtonDefaults.scale(focusedScale = 1f),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
        colors = ButtonDefaults.colors(
            containerColor = ink.card,
            contentColor = ink.content,
            focusedContainerColor = ink.content.copy(alpha = 0.25f),
            focusedContentColor = ink.content,
        ),
        border = ButtonDefaults.border(border = stroke),
    ) {
        Column {
            Text(label, color = ink.content.copy(alpha = 0.6f), fontSize = 13.sp)
            Text(if (masked) "•".repeat(value.length) else value, color = ink.content, fontSize = 20.sp)
        }
    }
}
