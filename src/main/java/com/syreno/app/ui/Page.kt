/*
 * Builds the pages of the music browser as a sealed hierarchy in which each page has its own track
 * list state and two lazy list scroll states. A page is identified by its key string and fills
 * itself when load is called with a coroutine scope. The genre overview calls the API directly and
 * sets the list's loading and message fields itself. The collection, artist and album pages pass
 * the shared list and a request block to fetchInto, turning their API responses into a
 * TracksResponse. The artist and album pages also store extra results in Compose state and adjust
 * the list message afterwards.
 */
package com.syreno.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.syreno.app.data.AlbumShort
import com.syreno.app.data.Collection
import com.syreno.app.data.MissingTrack
import com.syreno.app.data.MusicApi
import com.syreno.app.data.TracksResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

sealed class Page {
    val list = TrackListState()

    val scroll = LazyListState()
    val rowScroll = LazyListState()

    /**
     * Keys differ per page type by prefix: "genres", "g" or "c" plus the id, "a:" plus the artist
     * name, and "al" plus the album id.
     */
    abstract val key: String

    abstract fun load(scope: CoroutineScope)

    class AllGenresPage : Page() {
        override val key = "genres"

        var genres by mutableStateOf<List<Collection>>(emptyList())

        override fun load(scope: CoroutineScope) {
            // Both fields are set before the coroutine starts, so the loading state and the
            // cleared message take effect at once.
            list.loading = true; list.message = null
            scope.launch {
                val response = runCatching { MusicApi.instance.genres() }
                if (response.isSuccess) {
                    // A successful response with null genres gives an empty list.
                    genres = response.getOrNull()?.genres.orEmpty().map(::genreCard)
                }
                // On failure the previous genres stay in place and only the message changes.
                if (response.isFailure) {
                    list.message = "Нет связи с сервером"
                }
                // Reset on both outcomes.
                list.loading = false
            }
        }
    }

    class CollectionPage(
        val collection: com.syreno.app.data.Collection,
    ) : Page() {
        // «g» — жанр-источник, «c» — обычная подборка
        override val key = (if (collection.kind == SOURCE_GENRE) "g" else "c") + collection.id

        override fun load(scope: CoroutineScope) {
            scope.launch {
                fetchInto(list) {
                    if (collection.kind == SOURCE_GENRE) {
                        MusicApi.instance.genre(collection.id)
                    } else {
                        MusicApi.instance.collection(collection.id)
                    }
                }
            }
        }
    }

    class ArtistPage(val name: String) : Page() {
        /**
         * Lowercasing gives "Adele" and "adele" the same key, "a:adele".
         */
        override val key = "a:${name.lowercase()}"

        var title by mutableStateOf(name)
        var picture by mutableStateOf("")
        var albums by mutableStateOf<List<AlbumShort>>(emptyList())
        var showAll by mutableStateOf(false)

        override fun load(scope: CoroutineScope) {
            scope.launch {
                fetchInto(list) {
                    val response = MusicApi.instance.artist(name)
                    // A failed lookup keeps the initial title, which is the name, an empty picture
                    // and no albums.
                    if (response.success) {
                        title = response.name ?: name
                        picture = response.picture.orEmpty()
                        albums = response.albums.orEmpty()
                    }
                    // A failure with no error text from the server gets a default message.
                    TracksResponse(
                        success = response.success,
                        tracks = response.tracks,
                        error = if (response.success) {
                            null
                        } else {
                            response.error ?: "Исполнитель не найден"
                        },
                    )
                }
                // Есть альбомы — сообщение о пустом списке треков не показываем
                if (albums.isNotEmpty()) {
                    list.message = null
                }
            }
        }
    }

    class AlbumPage(
        val album: AlbumShort,
        val artist: String,
    ) : Page() {
        override val key = "al${album.id}"

        var missing by mutableStateOf<List<MissingTrack>>(emptyList())

        override fun load(scope: CoroutineScope) {
            scope.launch {
                fetchInto(list) {
                    // Missing tracks are stored whether or not the request succeeded.
                    val response = MusicApi.instance.album(album.id, artist)
                    missing = response.missing.orEmpty()
                    TracksResponse(
                        success = response.success,
                        tracks = response.tracks,
                        error = response.error,
                    )
                }
                // Треков нет, но известны отсутствующие — альбом ещё не добавлен
                if (list.tracks.isEmpty() && missing.isNotEmpty()) {
                    list.message = "Этого альбома пока нет"
                }
            }
        }
    }
}
