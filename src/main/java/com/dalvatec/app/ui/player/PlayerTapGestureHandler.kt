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
    private val durationMsDelegate: MutableLongState,
    private val scrubMsDelegate: MutableState<Long?>,
    private val roomGuest: Boolean,
    private val roomDelegate: MutableState<RoomState?>,
    private val roomNoticeDelegate: MutableState<String?>,
    private val roomPushTickDelegate: MutableIntState,
    private val exoPlayer: ExoPlayer,
    private val lastJumpAtDelegate: MutableLongState,
    private val positionMsDelegate: MutableLongState,
) : PointerInputEventHandler {
    // Maps a horizontal pointer position to a playback position in milliseconds.
    private fun invokeAt(scope: PointerInputScope, x: Float): Long =
        ((x / scope.size.width).coerceIn(0f, 1f) * readDurationMs(durationMsDelegate)).toLong()

    private fun handleTap(scope: PointerInputScope, offset: Offset) {
        // The scrub value has to be stored first, because commitScrub reads it from
        // scrubMsDelegate rather than taking a position. For example, a tap at x=300 on a 1200 px
        // bar with a 60000 ms duration gives 15000 ms, and taps past either edge clamp to 0 or the
        // full duration.
        setScrubMs(scrubMsDelegate, invokeAt(scope, offset.x))
        commitScrub(
            roomGuest = roomGuest,
            roomDelegate = roomDelegate,
            roomNoticeDelegate = roomNoticeDelegate,
            scrubMsDelegate = scrubMsDelegate,
            roomPushTickDelegate = roomPushTickDelegate,
            exoPlayer = exoPlayer,
            lastJumpAtDelegate = lastJumpAtDelegate,
            positionMsDelegate = positionMsDelegate,
        )
    }

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { offset -> handleTap(this, offset) },
        )
    }
}
