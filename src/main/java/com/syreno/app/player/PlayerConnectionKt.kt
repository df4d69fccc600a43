package com.syreno.app.player

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.syreno.app.data.Track
import java.io.File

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
