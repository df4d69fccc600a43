/*
 * Handles taps over the video. A double tap seeks 10 seconds back or forward depending on the half
 * of the view that was tapped. A single tap toggles the controls and stamps lastActionAt. The
 * function suspends for as long as the gesture detector runs in its pointer-input scope.
 */
package com.dalvatec.app.ui.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

import com.dalvatec.app.data.model.RoomState

/** Жесты над видео: двойной тап перемотка ±10с, один тап показать/скрыть панель управления. */
internal suspend fun PointerInputScope.handlePlayerTaps(
    exoPlayer: ExoPlayer,
    lastActionAt: MutableLongState,
    roomGuest: Boolean,
    room: MutableState<RoomState?>,
    roomNotice: MutableState<String?>,
    roomPushTick: MutableIntState,
    durationMs: MutableLongState,
    lastJumpAt: MutableLongState,
    positionMs: MutableLongState,
    controlsVisible: MutableState<Boolean>,
) {
    // Because onDoubleTap is set, detectTapGestures reports onTap only after the double-tap
    // timeout passes. Example: with a width of 1000, a double tap at x=300 is below 500, so seekBy
    // receives -10000 ms.
    detectTapGestures(
        onDoubleTap = { offset ->
            // назад / вперёд по зоне нажатия
            val ten = 10_000L
            seekBy(
                exoPlayer, lastActionAt, roomGuest, room, roomNotice, roomPushTick, durationMs,
                lastJumpAt, positionMs,
                if (offset.x < size.width / 2) -ten else ten,
            )
        },
        onTap = {
            lastActionAt.value = System.currentTimeMillis()
            controlsVisible.value = !controlsVisible.value
        },
    )
}
