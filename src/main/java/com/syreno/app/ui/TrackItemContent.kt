/*
 * Draws one track as a card with its cover, title and artist, and starts playback when the card is
 * tapped. The same index i is used in two ways: items[i] supplies what is shown, and
 * PlayTrackCallback receives the tracks list with i as the start position. The tapped card
 * therefore plays the matching song only when items and tracks line up position by position.
 */
package com.syreno.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.syreno.app.data.Track
import com.syreno.app.player.PlayerConnection

private class TrackItemContent(
    private val items: List<Track>,
    private val player: PlayerConnection,
    private val tracks: List<Track>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val track = items[i]
        // clip comes before clickable, so the tap ripple is cut to the card shape; the callback is
        // remembered on player, tracks and i.
        Column(
            modifier = Modifier
                .width(132.dp)
                .clip(AppShape.Card)
                .clickable(onClick = remember(player, tracks, i) { PlayTrackCallback(player, tracks, i) }),
        ) {
            // The cover is 132 dp, the same as the column width, so it fills the card edge to
            // edge.
            Cover(track.cover, 132.dp, shape = AppShape.Card)
            Text(
                text = track.title,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 6.dp),
            )
            // Title and artist are each limited to one ellipsized line, so every card has the same
            // height.
            Text(
                text = track.artist,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
