package com.syreno.app.ui

import com.syreno.app.data.Track
import com.syreno.app.player.PlayerConnection

// Callback mémorisé de TrackRow.onPlay, une instance par (lecteur, piste, queue, rang) distinct.
internal class PlayOrToggle(
    private val player: PlayerConnection,
    private val track: Track,
    private val queue: List<Track>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // Compared by id, so tapping the current track pauses or resumes it instead of restarting
        // the queue at index.
        if (player.current?.id == track.id) {
            player.toggle()
        } else {
            player.play(queue, index)
        }
    }
}
