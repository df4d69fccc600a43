/*
 * Builds one lazy-list row from its index: looks up the track, derives current, playing and
 * favorite state from the player and library, and hands all of it to TrackRow. Click callbacks are
 * remembered against their inputs, so the same instance survives recompositions until one of the
 * keys changes.
 */
package com.syreno.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.syreno.app.data.Downloads
import com.syreno.app.data.Library
import com.syreno.app.data.Track
import com.syreno.app.player.PlayerConnection

// Contenu de chaque rang de la liste : le bouton de téléchargement a priorité sur le slot externe.
class TrackListItemContent(
    private val items: List<Track>,
    private val player: PlayerConnection,
    private val library: Library,
    private val downloads: Downloads?,
    private val trailing: (@Composable (Track) -> Unit)?,
    private val note: ((Track) -> String?)?,
    private val queue: List<Track>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        val track = items[index]
        val isCurrent = player.current?.id == track.id
        // This is player-wide state, the same for every row; only isCurrent ties it to this track.
        val active = player.isPlaying || player.isBuffering
        val fav = library.isFavorite(track)
        val dl = downloads?.let {
            @Composable { DownloadButton(track, it) }
        }
        // With downloads set, the trailing slot is the download button even when trailing is
        // given; with both null, tr is null.
        val tr = dl ?: trailing?.let { t -> @Composable { t(track) } }
        TrackRow(
            track = track,
            isCurrent = isCurrent,
            isPlaying = active,
            isFavorite = fav,
            onFavorite = remember(library, track) { FavoriteToggle(library, track) },
            onPlay = remember(player, track, queue, index) { PlayOrToggle(player, track, queue, index) },
            trailing = tr,
            secondary = note?.invoke(track),
        )
    }
}
