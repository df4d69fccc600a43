/*
 * Two key handlers for the player, each returning true when it consumes a key. PlayerKeyHandler
 * acts while the controls are hidden: it reveals them, toggles pause, or reveals them and scrubs
 * in one press. It passes keys on while a selector, quality or audio panel is open.
 * PlayerSeekBarKeyHandler acts while the seek bar has focus. Left and Right scrub, Center commits
 * a pending scrub or toggles pause, and Down commits and moves focus to play/pause. Both pass the
 * same shared state (lastActionAt, scrubMs, room fields) into the helpers togglePlayPause, scrubBy
 * and commitScrub.
 */
package com.dalvatec.app.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer

import com.dalvatec.app.data.model.RoomState

/** Обработчик D-pad-клавиш пульта. */
internal class PlayerKeyHandler(
    private val selectorOpen: MutableState<Boolean>,
    private val qualityOpen: MutableState<Boolean>,
    private val audioOpen: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val lastActionAt: MutableLongState,
    private val exoPlayer: ExoPlayer,
    private val roomGuest: Boolean,
    private val room: MutableState<RoomState?>,
    private val roomNotice: MutableState<String?>,
    private val focusBarOnShow: MutableState<Boolean>,
    private val scrubMs: MutableState<Long?>,
    private val durationMs: MutableLongState,
) : (KeyEvent) -> Boolean {
    // видимый режим ловит ВСЁ сам. Иначе: Up/Down открывает, Center toggle pause.
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val e = keyEvent
        // Only KeyDown is handled, so KeyUp falls through unconsumed and each press acts once.
        if (e.type != KeyEventType.KeyDown) return false
        // Back пропускаем родителю
        if (e.key == Key.Back) return false
        // пока открыт сайдбар / панель качества, клавиши уходят его фокусу
        if (selectorOpen.value || qualityOpen.value || audioOpen.value) return false
        // While the controls are shown, every key that reaches here refreshes the activity
        // timestamp, even keys that are then passed on.
        if (controlsVisible.value) {
            lastActionAt.longValue = System.currentTimeMillis()
        }
        return when (e.key) {
            // Center and Enter toggle playback only when the controls are hidden. When the
            // controls are visible, returning false lets the focused control receive the click.
            Key.DirectionCenter, Key.Enter -> {
                if (!controlsVisible.value) {
                    togglePlayPause(exoPlayer, lastActionAt, roomGuest, room, roomNotice, controlsVisible)
                    true
                } else {
                    false
                }
            }
            Key.DirectionLeft, Key.DirectionRight -> {
                if (!controlsVisible.value) {
                    // панель скрыта: открыть и сразу перемотать
                    focusBarOnShow.value = true
                    controlsVisible.value = true
                    // Left gives -1 and Right gives +1. The native repeatCount is passed so
                    // scrubBy can tell a held key from a first press.
                    val dir = if (e.key == Key.DirectionLeft) -1 else 1
                    scrubBy(
                        exoPlayer, lastActionAt, roomGuest, room, roomNotice, scrubMs, durationMs,
                        dir, e.nativeKeyEvent.repeatCount,
                    )
                    true
                } else {
                    false
                }
            }
            Key.DirectionUp, Key.DirectionDown -> {
                // Up and Down only reveal hidden controls. When the controls are already visible,
                // returning false leaves focus movement to the panel.
                if (!controlsVisible.value) { controlsVisible.value = true; true } else false
            }
            else -> false
        }
    }
}

/**
 * This handler is used while the seek bar is focused. Left, Right and Up are always consumed, so
 * focus cannot leave the bar sideways or upward.
 */
internal class PlayerSeekBarKeyHandler(
    private val playPauseFocus: FocusRequester,
    private val exoPlayer: ExoPlayer,
    private val lastActionAt: MutableLongState,
    private val roomGuest: Boolean,
    private val room: MutableState<RoomState?>,
    private val roomNotice: MutableState<String?>,
    private val scrubMs: MutableState<Long?>,
    private val durationMs: MutableLongState,
    private val roomPushTick: MutableIntState,
    private val lastJumpAt: MutableLongState,
    private val positionMs: MutableLongState,
    private val controlsVisible: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionLeft -> {
                scrubBy(
                    exoPlayer = exoPlayer,
                    lastActionAt = lastActionAt,
                    roomGuest = roomGuest,
                    room = room,
                    roomNotice = roomNotice,
                    scrubMs = scrubMs,
                    durationMs = durationMs,
                    direction = -1,
                    keyRepeats = event.nativeKeyEvent.repeatCount,
                )
                true
            }

            Key.DirectionRight -> {
                scrubBy(
                    exoPlayer = exoPlayer,
                    lastActionAt = lastActionAt,
                    roomGuest = roomGuest,
                    room = room,
                    roomNotice = roomNotice,
                    scrubMs = scrubMs,
                    durationMs = durationMs,
                    direction = +1,
                    keyRepeats = event.nativeKeyEvent.repeatCount,
                )
                true
            }

            Key.DirectionCenter, Key.Enter -> {
                // A non-null value from readScrubMs means a scrub is pending, so Center commits it
                // instead of toggling playback.
                if (readScrubMs(scrubMs) != null) {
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
                } else {
                    togglePlayPause(
                        exoPlayer = exoPlayer,
                        lastActionAt = lastActionAt,
                        roomGuest = roomGuest,
                        room = room,
                        roomNotice = roomNotice,
                        controlsVisible = controlsVisible,
                    )
                }
                true
            }

            Key.DirectionDown -> {
                // Down calls commitScrub whether or not a scrub is pending, and only then moves
                // focus to the play/pause button.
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
                playPauseFocus.requestFocus()
                true
            }

            Key.DirectionUp -> {
                // Up is swallowed without any action, which keeps focus on the bar.
                true
            }

            else -> {
                // All other keys are left unconsumed for the parent.
                false
            }
        }
    }
}
