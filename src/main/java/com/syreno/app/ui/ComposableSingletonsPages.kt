/*
 * Holds shared composable lambdas for a back icon, a content slot that draws nothing, and a
 * play-icon row. Each is kept as one instance in the object and reused wherever it is passed.
 */
package com.syreno.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ClassName")
internal object ComposableSingletonsPages {
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Назад") }

    val emptyContent: @Composable () -> Unit = {
    }

    /**
     * The gap between the icon and the label comes from 6 dp start padding on the text, not from a
     * Spacer.
     */
    val listenButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.PlayArrow, null); Text("Слушать", Modifier.padding(start = 6.dp)) }
}
