/*
 * Saves the last playback state when the player's Compose effect is disposed, then releases the
 * player. It skips the save when nothingWatched(startState, st) holds. The save runs inside
 * runBlocking on the IO dispatcher, so the disposing thread waits for it before WatchSync.push
 * runs and the player is released.
 */
package com.dalvatec.app.ui.player

import android.content.Context
import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.dalvatec.app.data.model.PlaybackState
import com.dalvatec.app.data.repository.WatchHistoryRepository
import com.dalvatec.app.data.repository.WatchSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

internal class PlaybackSaveOnDispose(
    private val exoPlayer: ExoPlayer,
    private val latestState: MutableState<PlaybackState?>,
    private val startState: MutableState<PlaybackState?>,
    private val context: Context,
    private val historyRepo: WatchHistoryRepository,
) : DisposableEffectResult {
    override fun dispose() {
        // Save last known state on dispose
        var st = latestState.value
        // Don't save if nothing was actually watched
        if (st != null && nothingWatched(startState, st)) st = null
        if (st != null) {
            Log.d("PLAYER", "onDispose SAVE (latestState): season=${st.season} ep=${st.episode} pos=${st.positionMs}")
            // runBlocking blocks this thread until saveHistoryState returns, so the history write
            // finishes before the push below.
            runBlocking(Dispatchers.IO) { saveHistoryState(historyRepo, st) }
            WatchSync.push(context, st)
        }
        // Release runs whether or not a save happened, so the player cannot be used after dispose.
        exoPlayer.release()
    }
}
