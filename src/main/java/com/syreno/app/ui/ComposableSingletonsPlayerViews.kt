/*
 * Holds ready-made composable lambdas that player screens can pass as icon slots. Each lambda
 * draws one rounded Material icon with a content description for accessibility. The lambdas are
 * vals of a single object, so each is created once and the same instance is reused across
 * recompositions. Sizes and tints are fixed per slot, and theme colors are read when the lambda is
 * composed.
 */
package com.syreno.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.PersonSearch
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Icon slots shared by the player views.
internal object ComposableSingletonsPlayerViews {

    /**
     * Sets no size or tint, so it uses the Icon defaults and the surrounding content color; the 36
     * dp version is skipNextLargeIcon.
     */
    internal val skipNextIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.SkipNext,
            "Дальше"
        )
    }

    /**
     * The onSurfaceVariant tint is looked up from MaterialTheme each time this composes, so it
     * follows the active color scheme.
     */
    internal val closePlayerIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Close,
            "Закрыть плеер",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val collapseIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.KeyboardArrowDown,
            "Свернуть",
            Modifier.size(28.dp)
        )
    }

    internal val recommendIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Rounded.Send,
            "Посоветовать другу",
            Modifier.size(22.dp)
        )
    }

    internal val soundIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.GraphicEq,
            "Звук",
            Modifier.size(24.dp)
        )
    }

    internal val toArtistIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.PersonSearch,
            "К исполнителю",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Uses 36 dp, larger than the other slots, to match skipNextLargeIcon.
     */
    internal val skipPreviousLargeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.SkipPrevious,
            "Назад",
            Modifier.size(36.dp)
        )
    }

    internal val skipNextLargeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.SkipNext,
            "Дальше",
            Modifier.size(36.dp)
        )
    }
}
