/*
 * Copies ExoPlayer events into Compose state holders shared with the player UI: playing,
 * buffering, duration, ended, and the available and selected video heights. A buffering event
 * counts as a stall only after playback has started, while playWhenReady is set, and more than 4 s
 * after lastJumpAt. Stall times older than 2 minutes are pruned. On READY, a pending saved
 * position is sought to once. PlayerListenerRemoval detaches the listener.
 */
package com.dalvatec.app.ui.player

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListener(
    private val isPlaying: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val stallTimes: MutableList<Long>,
    private val isBuffering: MutableState<Boolean>,
    private val playedOnce: MutableState<Boolean>,
    private val lastJumpAt: MutableLongState,
    private val durationMs: MutableLongState,
    private val savedPositionToRestore: MutableLongState,
    private val shouldRestorePosition: MutableState<Boolean>,
    private val episodeEnded: MutableState<Boolean>,
    private val currentVideoHeight: MutableIntState,
    private val availableVideoHeights: MutableState<Set<Int>>,
) : Player.Listener {

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_BUFFERING -> {
                isBuffering.value = true
                val now = SystemClock.uptimeMillis()
                // For example, a jump at 10000 ms followed by buffering at 13000 ms gives a 3000
                // ms gap and is not counted, while buffering at 15000 ms is counted.
                if (
                    playedOnce.value &&
                    exoPlayer.playWhenReady &&
                    (now - lastJumpAt.longValue) > 4_000L
                ) {
                    stallTimes += now
                    // Old entries are pruned only when a new stall is added, so stale times can
                    // stay in the list until then.
                    stallTimes.removeAll { now - it > 120_000L }
                }
            }
            Player.STATE_READY -> {
                isBuffering.value = false
                if (exoPlayer.playWhenReady) playedOnce.value = true
                // Media3 reports an unknown duration as a negative C.TIME_UNSET, so it is clamped
                // to 0.
                durationMs.longValue = exoPlayer.duration.coerceAtLeast(0L)
                // Both flags are cleared after the seek, so the restore runs only once, and a
                // saved position of 0 never triggers it.
                if (savedPositionToRestore.longValue > 0 && shouldRestorePosition.value) {
                    // The restore is a jump too, so its buffering is not counted as a stall.
                    lastJumpAt.longValue = SystemClock.uptimeMillis()
                    exoPlayer.seekTo(savedPositionToRestore.longValue)
                    savedPositionToRestore.longValue = 0
                    shouldRestorePosition.value = false
                }
            }
            Player.STATE_ENDED -> {
                isBuffering.value = false
                episodeEnded.value = true
            }
            Player.STATE_IDLE -> isBuffering.value = false
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        // Collect available video heights and the height of the selected track.
        val heights = mutableSetOf<Int>()
        var selected = 0
        for (group in tracks.groups) {
            for (i in 0 until group.length) {
                val f = group.getTrackFormat(i)
                if (f.height > 0) heights.add(f.height)
                // If several selected tracks have heights, the largest wins.
                if (group.isTrackSelected(i) && f.height > selected) selected = f.height
            }
        }
        // If no selected track has a height, for example audio only, the previous height is kept.
        if (selected > 0) currentVideoHeight.intValue = selected
        // The set is replaced on every call and is empty when no track reports a height.
        availableVideoHeights.value = heights
    }
}
