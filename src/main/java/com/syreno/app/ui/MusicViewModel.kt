/*
 * Holds the music screens' state in Compose-observable fields and fills it from MusicApi calls
 * launched in viewModelScope. Creating the view model starts the first chart load, which also
 * fetches collections and top artists once. Chart and search lists go through fetchInto, which
 * sets loading, tracks and message on a TrackListState. Each kind of request keeps its own Job,
 * and a newer request cancels the older one. Opened pages form a stack: the last element is the
 * visible page, and each page loads its own content when pushed.
 */
package com.syreno.app.ui

import android.util.Log
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syreno.app.data.AlbumShort
import com.syreno.app.data.Collection
import com.syreno.app.data.MusicApi
import com.syreno.app.data.TopArtist
import com.syreno.app.data.Track
import com.syreno.app.data.TracksResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MusicViewModel : ViewModel() {
    /**
     * The chart and search use separate list states, so results from one never overwrite the
     * other.
     */
    val top = TrackListState()
    val search = TrackListState()

    var collections by mutableStateOf<List<Collection>>(emptyList())
        private set

    val topScroll = LazyListState()
    val collectionsScroll = LazyListState()
    val genresScroll = LazyListState()
    val artistsScroll = LazyListState()

    var topArtists by mutableStateOf<List<TopArtist>>(emptyList())
        private set

    /** Sélection perso ; vide si déconnecté. */
    var forYou by mutableStateOf<List<Track>>(emptyList())
        private set

    val forYouScroll = LazyListState()
    val searchScroll = LazyListState()
    val favoritesScroll = LazyListState()
    val recentScroll = LazyListState()

    /** Pile de pages poussées : artiste, album, collection, tous les genres. */
    val pages = mutableStateListOf<Page>()

    /**
     * Current and total chart pages. loadMoreTop stops once topPage reaches topPages, and loadTop
     * resets both from the first page's response.
     */
    private var topPage = 1
    private var topPages = 1

    var query by mutableStateOf("")
        private set

    /**
     * Each job is cancelled before its replacement starts, so only the newest request of a kind
     * can still write its state.
     */
    private var topJob: Job? = null
    private var searchJob: Job? = null
    private var forYouJob: Job? = null

    init {
        loadTop()
    }

    fun loadTop() {
        topJob?.cancel()
        topJob = viewModelScope.launch {
            fetch(top) {
                val r = MusicApi.instance.top(page = 1)
                topPage = 1
                topPages = r.pages
                r
            }
        }
        // Collections and top artists are fetched only while collections is empty. A refresh after
        // they arrive reloads just the chart, and a failed fetch is tried again on the next
        // loadTop.
        if (collections.isEmpty()) loadCollections()
    }

    fun loadMoreTop() {
        // Returns early while any chart load is running or the last page is reached. For example,
        // with topPage 3 and topPages 3 it returns at once.
        if (top.loading || topPage >= topPages) return
        if (topJob?.isActive == true) return
        topJob = viewModelScope.launch {
            top.loading = true
            val r = try {
                MusicApi.instance.top(page = topPage + 1)
            } catch (t: Throwable) {
                null
            }
            if (r != null && r.success) {
                topPage = r.page
                topPages = r.pages
                // Ne garder que les morceaux pas encore présents dans la liste
                val existing = top.tracks.map { it.id }.toHashSet()
                // Appends only tracks whose id is new. With ids 1, 2 and 3 shown and a page
                // holding 3 and 4, only 4 is added. If the request fails, the list stays as it
                // was.
                top.tracks = top.tracks + r.tracks.orEmpty().filter { it.id !in existing }
            }
            top.loading = false
        }
    }

    /** Sélection perso : chargée seulement si connecté. */
    fun loadForYou(loggedIn: Boolean) {
        forYouJob?.cancel()
        // Logging out clears the selection at once. A failed request while logged in keeps the
        // previous selection.
        if (!loggedIn) {
            forYou = emptyList()
            return
        }
        forYouJob = viewModelScope.launch {
            val r = runCatching { MusicApi.instance.forYou() }.getOrNull()
            if (r != null && r.success) forYou = r.tracks.orEmpty()
        }
    }

    private fun loadCollections() {
        viewModelScope.launch {
            val r = runCatching { MusicApi.instance.collections() }.getOrNull()
            if (r != null && r.success) collections = r.collections.orEmpty()
        }
        viewModelScope.launch {
            val r = runCatching { MusicApi.instance.topArtists() }.getOrNull()
            if (r != null && r.success) topArtists = r.artists.orEmpty()
        }
    }

    fun openCollection(c: Collection) = open(Page.CollectionPage(c))
    fun openAllGenres() = open(Page.AllGenresPage())
    fun openArtist(name: String) = open(Page.ArtistPage(mainArtist(name)))
    fun openAlbum(album: AlbumShort, artist: String) = open(Page.AlbumPage(album, artist))

    /** Pousser une nouvelle page + charger son contenu. Ignore les doublons du sommet. */
    fun open(page: Page) {
        // Opening the page whose key is already on top does nothing, so a repeated tap pushes only
        // one page.
        if (pages.lastOrNull()?.key == page.key) return
        pages.add(page)
        page.load(viewModelScope)
    }

    /** Recharger le contenu d'une page. */
    fun reload(page: Page) {
        page.load(viewModelScope)
    }

    fun back() {
        pages.removeLastOrNull()
    }

    /** Fermer toutes les pages poussées. */
    fun closePages() {
        pages.clear()
    }

    fun onQueryChange(value: String) {
        query = value
        // Each change cancels the pending search, so a request goes out only after 600 ms without
        // typing.
        runSearch(debounceMs = 600)
    }

    fun retrySearch() = runSearch()

    private fun runSearch(debounceMs: Long = 0) {
        searchJob?.cancel()
        val q = query.trim()
        // Queries shorter than two characters after trimming, such as " a ", reset the search
        // state instead of calling the server.
        if (q.length < 2) {
            search.tracks = emptyList()
            search.message = null
            search.loading = false
            return
        }
        searchJob = viewModelScope.launch {
            delay(debounceMs)
            fetch(search) { MusicApi.instance.search(q) }
        }
    }

    private suspend fun fetch(state: TrackListState, block: suspend () -> TracksResponse) {
        fetchInto(state, block)
    }
}

suspend fun fetchInto(state: TrackListState, call: suspend () -> TracksResponse) {
    // Clears the previous message before the call, so an old error does not show during the new
    // load.
    state.loading = true; state.message = null
    val result = runCatching { call() }
    // A cancelled call leaves the state to the newer one that replaced it.
    result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    // Loading is cleared even when the call fails.
    state.loading = false
    result.getOrNull()?.let {
        if (it.success) {
            // A success with no track list counts as an empty result and sets the not-found
            // message.
            state.tracks = it.tracks ?: emptyList()
            if (state.tracks.isEmpty()) state.message = "Ничего не нашлось"
        } else state.message = it.error ?: "Ошибка сервера"
    }
    // Network or parsing failures keep the previous tracks. The error is logged and only the
    // message is replaced.
    result.exceptionOrNull()?.let {
        Log.w("MusicViewModel", "load failed", it)
        state.message = "Нет связи с сервером"
    }
}
