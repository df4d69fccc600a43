/*
 * Turns horizontal drags on the player bar into a seek. Drag start and each later move record the
 * current wall-clock time in lastActionAt and store, in scrubMs, the pointer's x mapped to a
 * playback position. When the drag ends or is cancelled, commitScrub is handed that pending value
 * together with the room and player state.
 */
package com.dalvatec.app.ui.player

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import com.dalvatec.app.data.model.RoomState

internal class PlayerDragGestureHandler(
    private val lastActionAt: MutableLongState,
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

    private fun handleDragStart(scope: PointerInputScope, offset: Offset) {
        setLastActionAt(lastActionAt, System.currentTimeMillis())
        // The first value comes from the press point, so a drag that ends without further movement
        // still has a position to commit; for example, x=600 on a 1200 px bar with a 90000 ms
        // duration gives 45000 ms.
        setScrubMs(scrubMs, positionMsAt(scope, offset.x))
    }

    private fun handleHorizontalDrag(
        scope: PointerInputScope,
        change: PointerInputChange,
        deltaX: Float,
    ) {
        setLastActionAt(lastActionAt, System.currentTimeMillis())
        // The absolute pointer position is used instead of summing drag deltas, so the value
        // tracks the finger and stays clamped to the bar.
        setScrubMs(scrubMs, positionMsAt(scope, change.position.x))
    }

    /**
     * Used for both end and cancel, so a cancelled drag still commits the last scrub value instead
     * of dropping it.
     */
    private fun commitScrubAction() {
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
        // Callbacks fire only after the pointer passes the horizontal touch slop, so small or
        // vertical movements do not start a scrub.
        detectHorizontalDragGestures(
            onDragStart = { offset -> handleDragStart(this, offset) },
            onDragEnd = { commitScrubAction() },
            onDragCancel = { commitScrubAction() },
            onHorizontalDrag = { change, dragAmount ->
                handleHorizontalDrag(
                    scope = this,
                    change = change,
                    deltaX = dragAmount,
                )
            },
        )
    }
}
