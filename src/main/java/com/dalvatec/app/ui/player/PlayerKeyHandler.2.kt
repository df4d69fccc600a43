package com.dalvatec.app.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.media3.exoplayer.ExoPlayer
import com.dalvatec.app.data.model.RoomState

/**
 * Returns true when the key is consumed. Left and right scrub, Center or Enter confirms a scrub or
 * toggles playback, and Down commits, then moves focus to play/pause.
 */
internal class PlayerKeyHandler(
    private val playPauseFocus: FocusRequester,
    private val exoPlayer: ExoPlayer,
    private val lastActionAtDelegate: MutableLongState,
    private val roomGuest: Boolean,
    private val roomDelegate: MutableState<RoomState?>,
    private val roomNoticeDelegate: MutableState<String?>,
    private val scrubMsDelegate: MutableState<Long?>,
    private val durationMsDelegate: MutableLongState,
    private val roomPushTickDelegate: MutableIntState,
    private val lastJumpAtDelegate: MutableLongState,
    private val positionMsDelegate: MutableLongState,
    private val controlsVisibleDelegate: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown is handled. KeyUp returns false, so it is not consumed and passes on. Held
        // keys send repeated KeyDowns, which reach the scrub branches.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionLeft -> {
                // repeatCount is 0 on the first press and grows while the key is held, which lets
                // scrubBy see how long the key has been down.
                scrubBy(
                    exoPlayer = exoPlayer,
                    lastActionAtDelegate = lastActionAtDelegate,
                    roomGuest = roomGuest,
                    roomDelegate = roomDelegate,
                    roomNoticeDelegate = roomNoticeDelegate,
                    scrubMsDelegate = scrubMsDelegate,
                    durationMsDelegate = durationMsDelegate,
                    direction = -1,
                    keyRepeats = event.nativeKeyEvent.repeatCount,
                )
                true
            }

            Key.DirectionRight -> {
                scrubBy(
                    exoPlayer = exoPlayer,
                    lastActionAtDelegate = lastActionAtDelegate,
                    roomGuest = roomGuest,
                    roomDelegate = roomDelegate,
                    roomNoticeDelegate = roomNoticeDelegate,
                    scrubMsDelegate = scrubMsDelegate,
                    durationMsDelegate = durationMsDelegate,
                    direction = +1,
                    keyRepeats = event.nativeKeyEvent.repeatCount,
                )
                true
            }

            Key.DirectionCenter, Key.Enter -> {
                // Center and Enter have two meanings. With a pending scrub they confirm the seek,
                // and with none they toggle play/pause.
                if (readScrubMs(scrubMsDelegate) != null) {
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
                } else {
                    togglePlayPause(
                        exoPlayer = exoPlayer,
                        lastActionAtDelegate = lastActionAtDelegate,
                        roomGuest = roomGuest,
                        roomDelegate = roomDelegate,
                        roomNoticeDelegate = roomNoticeDelegate,
                        controlsVisibleDelegate = controlsVisibleDelegate,
                    )
                }
                true
            }

            Key.DirectionDown -> {
                // commitScrub is called here even when no scrub is pending, before focus moves to
                // play/pause.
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
                playPauseFocus.requestFocus()
                true
            }

            Key.DirectionUp -> {
                // Up is consumed with no action, so the key does not reach other handlers.
                true
            }

            else -> {
                // Any other key returns false, so it keeps its default handling.
                false
            }
        }
    }
}
