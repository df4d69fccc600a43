/*
 * Bridges Compose screens to a Media3 session on the playback service: connect() builds a
 * MediaController, and the listener then mirrors player state into snapshot fields through sync().
 * Control calls act only on the bound controller and do nothing before connect finishes or after
 * release. The list passed to play() is kept so that numeric media ids can be mapped back to full
 * Track objects. A separate coroutine polls the playback position while audio plays.
 */
package com.syreno.app.player

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.syreno.app.data.MusicApi
import com.syreno.app.data.Track
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Ties the Compose UI to the playback service.
 *
 * The controller is built asynchronously once [connect] runs; until then every
 * control call quietly does nothing instead of crashing on a not-yet-bound handle.
 */
class PlayerConnection(
    private val context: Context,
    private val scope: CoroutineScope,
    /** Fired when a queued track becomes the current media item. */
    private val onTrackStarted: (Track) -> Unit = {},
    private val localFile: (Track) -> File? = { null },
) {

    // Null until buildAsync completes in connect(); release() sets it back to null, so every
    // control method checks it first.
    private var controller: MediaController? = null

    var current by mutableStateOf<Track?>(null)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    var isBuffering by mutableStateOf(false)
        private set
    var position by mutableLongStateOf(0L)
        private set
    var duration by mutableLongStateOf(0L)
        private set
    // Left publicly settable. It is cleared on every media item transition, and sync() clears it
    // once the player is error-free and ready or playing.
    var error by mutableStateOf<String?>(null)
    var shuffle by mutableStateOf(false)
        private set
    var repeatMode by mutableStateOf(Player.REPEAT_MODE_OFF)
        private set

    // The tracks from the last play() call; close() empties it. When an id is missing here,
    // onTrackStarted is skipped and sync() falls back to toTrack().
    private var queue: List<Track> = emptyList()

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            sync(player)
        }

        override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
            error = null
            // Media ids are Track ids written as decimal strings, so "42" becomes 42. A null item
            // or non-numeric id returns here, which skips both the callback and the server report.
            val id = item?.mediaId?.toIntOrNull() ?: return
            val track = queue.firstOrNull { it.id == id }
            if (track != null) onTrackStarted(track)

            // Tell the server this track is being played; failures are ignored.
            scope.launch {
                runCatching {
                    MusicApi.instance.play(id)
                }
            }
        }

        override fun onPlayerError(e: PlaybackException) {
            // A failed track leaves this message in place until a transition or a ready sync()
            // clears it.
            error = "Не удалось воспроизвести трек"
        }
    }

    /** Builds the controller and starts the position ticker. */
    fun connect() {
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        scope.launch {
            val built = MediaController.Builder(context, token).buildAsync().await()
            controller = built
            built.addListener(listener)
            sync(built)
            // Media3 reports position only occasionally; poll it for a smooth scrubber.
            while (isActive) {
                if (built.isPlaying) position = built.currentPosition
                delay(500)
            }
        }
    }

    fun release() {
        controller?.removeListener(listener)
        controller?.release()
        controller = null
    }

    /** Loads a queue and starts from [index]. */
    fun play(tracks: List<Track>, index: Int, shuffle: Boolean? = null) {
        val player = controller ?: return
        queue = tracks
        error = null
        // Null keeps whatever shuffle mode the player already has.
        if (shuffle != null) player.shuffleModeEnabled = shuffle
        // A downloaded file is used instead of the stream URL, and playback starts at the start of
        // tracks[index].
        player.setMediaItems(tracks.map { it.toMediaItem(localFile(it)) }, index, 0L)
        player.prepare()
        player.play()
    }

    fun close() {
        val player = controller ?: return
        player.stop()
        player.clearMediaItems()
        queue = emptyList()
        error = null
        current = null
    }

    fun toggle() {
        val player = controller ?: return
        if (player.isPlaying) player.pause() else {
            // An idle player has to be prepared again before it can play.
            if (player.playbackState == Player.STATE_IDLE) player.prepare()
            player.play()
        }
    }

    fun toggleShuffle() {
        controller?.let { it.shuffleModeEnabled = !it.shuffleModeEnabled }
    }

    fun cycleRepeat() {
        val player = controller ?: return
        // Steps OFF → ALL → ONE → OFF; any other value resets to OFF.
        player.repeatMode = when (player.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
    }

    // Returns null when no controller is bound, or Unit after the seek.
    fun next(): Unit? = controller?.seekToNextMediaItem()

    fun previous(): Unit? = controller?.seekToPrevious()

    fun seekTo(ms: Long) {
        controller?.seekTo(ms)
        // Set right away so the scrubber does not jump back before the next event or poll updates
        // it.
        position = ms
    }

    private fun sync(p: Player) {
        isPlaying = p.isPlaying
        isBuffering = p.playbackState == Player.STATE_BUFFERING
        position = p.currentPosition
        // Media3 reports an unknown duration as a negative constant, which is shown as 0.
        duration = p.duration.coerceAtLeast(0L)
        shuffle = p.shuffleModeEnabled
        repeatMode = p.repeatMode
        if (p.playerError == null && (p.isPlaying || p.playbackState == Player.STATE_READY)) {
            error = null
        }
        val mediaId = p.currentMediaItem?.mediaId?.toIntOrNull()
        // A media item that is not in the queue is turned back into a minimal Track, so the UI
        // still has a title and artist.
        current = queue.firstOrNull { it.id == mediaId } ?: p.currentMediaItem?.toTrack()
    }

}

/**
 * The id becomes the media id used for lookups. coverBig is preferred as artwork, and an empty
 * string gives no artwork rather than an empty URI.
 */
internal fun Track.toMediaItem(local: File?): MediaItem =
    MediaItem.Builder()
        .setMediaId(id.toString())
        .setUri(local?.let { Uri.fromFile(it) } ?: Uri.parse(mp3))
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setArtworkUri((coverBig ?: cover)?.takeIf { it.isNotEmpty() }?.let(Uri::parse))
                .build(),
        )
        .build()

/** Recovers just enough of our [Track] to drive the UI from a media item. */
internal fun MediaItem.toTrack(): Track = Track(
    id = mediaId.toIntOrNull() ?: 0,
    artist = mediaMetadata.artist?.toString().orEmpty(),
    title = mediaMetadata.title?.toString().orEmpty(),
    duration = 0,
    cover = mediaMetadata.artworkUri?.toString().orEmpty(),
    mp3 = localConfiguration?.uri?.toString().orEmpty(),
)
