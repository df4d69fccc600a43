package com.dalvatec.app.ui.theme

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush

/**
 * Both are in pixels. BAND_PX is the half-width of the highlight and SWEEP_PX is the distance one
 * pass travels.
 */
private const val BAND_PX = 260f
private const val SWEEP_PX = 1400f

/**
 * A moving highlight band for loading skeletons — a low-opacity gradient
 * sweeping left→right across a placeholder, so loading rows read as "alive"
 * rather than frozen-static.
 *
 * Colours derive from [ink] so it sweeps as a white band on dark and a
 * dark band on the light theme.
 */
@Composable
fun shimmerBrush(): Brush {
    val colors = ink
    val transition = rememberInfiniteTransition(label = "shimmer")
    val progress by transition.animateFloat(
        initialValue = -0.3f,
        targetValue = 1.3f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1300, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmer_progress",
    )
    val base = colors.content.copy(alpha = if (colors.isDark) 0.06f else 0.08f)
    val highlight = colors.content.copy(alpha = if (colors.isDark) 0.16f else 0.20f)
    // Progress -0.3..1.3 puts x at -420..1820, so the band spans -680..-160 at the start and
    // 1560..2080 at the end. Across 0..1400 px both ends show plain base, so the Restart jump is
    // not visible.
    val x = progress * SWEEP_PX
    return Brush.linearGradient(
        colors = listOf(base, highlight, base),
        start = Offset(x = x - BAND_PX, y = 0f),
        end = Offset(x = x + BAND_PX, y = 130f),
    )
}
