/*
 * Turns a horizontal drag on the cover into a track change. Each drag delta is added to the shared
 * offset. On release, the offset picks next or previous, then springs back to zero.
 */
package com.syreno.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

import com.syreno.app.player.PlayerConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Горизонтальный свайп обложки - следующий / предыдущий трек. */
private class FullPlayerCoverDrag(
    private val drag: Animatable<Float, AnimationVector1D>,
    private val player: PlayerConnection,
    private val scope: CoroutineScope,
) {
    suspend fun PointerInputScope.invoke() {
        // A quarter of the input width in pixels. At width 1080 it is 270, so a release within
        // ±270 changes nothing.
        val threshold = size.width * 0.25f
        detectHorizontalDragGestures(
            onDragEnd = {
                if (drag.value < -threshold) {
                    player.next()
                } else if (drag.value > threshold) {
                    player.previous()
                }
                scope.launch {
                    // Runs whatever the outcome, so the cover returns to rest after every release.
                    drag.animateTo(0f, spring(dampingRatio = 0.7f))
                }
            },
            onDragCancel = {
                scope.launch { drag.animateTo(0f) }
            },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                scope.launch { drag.snapTo(drag.value + dragAmount) }
            },
        )
    }
}
