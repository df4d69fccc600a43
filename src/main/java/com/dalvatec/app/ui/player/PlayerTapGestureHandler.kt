package com.dalvatec.app.ui.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import com.dalvatec.app.data.model.RoomState

/**
 * Seeks on a single tap. The tapped x becomes the scrub position, and commitScrub is then called
 * at once with it.
 */
internal class PlayerTapGestureHandler(
    private val durationMs: MutableLongState,
    private val scrubMs: MutableState<Long?>,
    private val roomGuest: Boolean,
    private val room: MutableState<RoomState?>,
    private val roomNotice: MutableState<String?>,
    private val roomPushTick: MutableIntState,
    private val exoPlayer: ExoPlayer,
    private val lastJumpAt: MutableLongState,
    private val positionMs: MutableLongState,
) : PointerInputEventHandler {
    // Maps a horizontal pointer position to a playback position in milliseconds.
    private fun positionMsAt(scope: PointerInputScope, x: Float): Long =
        ((x / scope.size.width).coerceIn(0f, 1f) * readDurationMs(durationMs)).toLong()

    private fun handleTap(scope: PointerInputScope, offset: Offset) {
        // The scrub value has to be stored first, because commitScrub reads it from
        // scrubMs rather than taking a position. For example, a tap at x=300 on a 1200 px
        // bar with a 60000 ms duration gives 15000 ms, and taps past either edge clamp to 0 or the
        // full duration.
        setScrubMs(scrubMs, positionMsAt(scope, offset.x))
        commitScrub(
            roomGuest = roomGuest,
            room = room,
            roomNotice = roomNotice,
            scrubMs = scrubMs,
            roomPushTick = roomPushTick,
            exoPlayer = exoPlayer,
            lastJumpAt = lastJumpAt,
            positionMs = positionMs,
        )
    }

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { offset -> handleTap(this, offset) },
        )
    }
}
