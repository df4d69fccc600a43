/*
 * Supplies a composable lambda with a RowScope receiver that places a refresh icon and a text
 * label side by side in a row that fills the available height and centers both vertically, so any
 * caller with a RowScope content slot can pass it directly.
 */
package com.dalvatec.app.ui.error

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

internal object RetryButtonContent {
    // Content of the refresh button: icon followed by the label.
    internal val iconAndLabel: @Composable RowScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With a null contentDescription, accessibility services treat the icon as decorative,
            // so the label alone names the action.
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = null,
                modifier = Modifier.size(22.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The line height equals the 16.sp font size, so the text adds no extra leading and
            // stays centered against the 22.dp icon.
            Text(
                text = "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 16.sp
            )
        }
    }
}
