/*
 * Click handler that starts playback of the whole tracks list from index i.
 */
package com.syreno.app.ui

import com.syreno.app.data.Track
import com.syreno.app.player.PlayerConnection

private class PlayTrackCallback(
    private val player: PlayerConnection,
    private val tracks: List<Track>,
    private val i: Int,
) : () -> Unit {
    override fun invoke() = player.play(tracks, i)
}
