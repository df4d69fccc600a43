package com.dalvatec.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.dalvatec.app.data.api.ApiClient
import com.dalvatec.app.data.api.ServerClock
import com.dalvatec.app.data.model.PlaybackState
import com.dalvatec.app.data.model.RemoteProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Syncs watch states and watched episodes with the server, so that they follow the user across devices.
// The local WatchHistoryRepository serves as the cache.
// last_sync_<userId> (in ServerClock time) records when the previous sync finished.
object WatchSync {

    private const val TAG = "WatchSync"
    private const val MIN_INTERVAL_MS = 20_000L

    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    @Volatile private var lastPullAt = 0L
    private val gson = Gson()

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("watch_sync", Context.MODE_PRIVATE)

    private fun loggedIn(context: Context) =
        AuthRepository(context).isLoggedIn()

    // ── Sync ──────────────────────────────────────────────────────────────────

    // Background sync: when logged in, fetches the server's state and merges it with the device's.
    // Without force it runs at most once per MIN_INTERVAL_MS.
    fun sync(context: Context, force: Boolean = false) {
        val app = context.applicationContext
        if (!loggedIn(app)) return
        val now = System.currentTimeMillis()
        // lastPullAt is set before the launch, so a failed sync still counts against the 20 s
        // limit.
        if (!force && now - lastPullAt < MIN_INTERVAL_MS) return
        lastPullAt = now
        scope.launch { runCatching { syncNow(app) }.onFailure { Log.w(TAG, "sync: ${it.message}") } }
    }

    private suspend fun syncNow(context: Context) = mutex.withLock {
        val api = ApiClient.api
        val repo = WatchHistoryRepository(context)
        // Taken before the fetch, so local changes made while this sync runs are newer than
        // last_sync and still get pushed next time.
        val syncStart = ServerClock.now()
        val user = AuthRepository(context).userFlow.value ?: return@withLock
        val key = "last_sync_${user.id}"
        val lastSync = prefs(context).getLong(key, 0L)

        val response = api.progressList()
        if (!response.success) return@withLock

        // If an id repeats, the last item wins.
        val remoteById = (response.items ?: emptyList()).associateBy { it.collapsId }
        val remoteWatched: Set<Triple<Int, Int, Int>> =
            (response.watched ?: emptyList())
                .filter { it.size == 3 }
                .map { Triple(it[0], it[1], it[2]) }
                .toSet()

        val pushStates = mutableListOf<PlaybackState>()
        val localAll = repo.allStates()
        val localIds = localAll.map { it.collapsId }.toSet()

        // Rows stamped more than two minutes in the future are set back to the server's
        // current time (or to the remote row's time, if that is earlier).
        val serverNow = ServerClock.now()
        val futureEdge = serverNow + 2 * 60 * 1000
        for (local in localAll) {
            val remote = remoteById[local.collapsId]
            val state = if (local.updatedAt > futureEdge) {
                // The fixed time is never later than serverNow; a remote time earlier than that
                // wins.
                val fixed = local.copy(updatedAt = remote?.updatedAt?.coerceAtMost(serverNow) ?: serverNow)
                repo.saveState(fixed)
                fixed
            } else local
            when {
                remote == null -> {
                    // A local row the server lacks is new if changed since the last finished sync;
                    // otherwise the server dropped it, so it is removed here too.
                    if (state.updatedAt > lastSync) pushStates.add(state)   // new here → to the server
                    else repo.removeState(state.collapsId)                   // removed on the server
                }
                remote.updatedAt > state.updatedAt ->
                    repo.saveState(remote.toState().mergeMeta(state))        // watched further on another device
                // Equal timestamps change nothing on either side.
                state.updatedAt > remote.updatedAt ->
                    pushStates.add(state)                                    // newer on this device → to the server
            }
        }

        // Rows missing here → into the local cache
        for (remote in remoteById.values) {
            if (remote.collapsId !in localIds) repo.saveState(remote.toState())
        }

        // Watched episodes: the new marks of both sides are merged.
        val localWatched = repo.allWatched().toSet()
        repo.addWatched(remoteWatched - localWatched)    // new on the server → local
        val pushWatched = localWatched - remoteWatched   // local only → to the server

        pushBatch(pushStates, pushWatched.toList())

        // Written only after every push round succeeded; if anything throws, last_sync stays put
        // and the next sync compares against the older time.
        prefs(context).edit().putLong(key, syncStart).apply()
    }

    // Fills in what the remote state lacks from the local state.
    private fun PlaybackState.mergeMeta(local: PlaybackState) = copy(
        movieTitle = movieTitle.ifBlank { local.movieTitle },
        moviePoster = moviePoster.ifBlank { local.moviePoster },
        movieId = if (movieId > 0) movieId else local.movieId,
        isSeries = isSeries ?: local.isSeries,
    )

    private suspend fun pushBatch(states: List<PlaybackState>, watched: List<Triple<Int, Int, Int>>) {
        if (states.isEmpty() && watched.isEmpty()) return
        // ifEmpty keeps at least one round when only one list has items. Example: 250 states and
        // 10 watched give 3 state chunks and 1 watched chunk, so 3 rounds, with watched sent only
        // in the first.
        val stateChunks = states.chunked(100).ifEmpty { listOf(emptyList()) }
        val watchedChunks = watched.chunked(2000).ifEmpty { listOf(emptyList()) }
        val rounds = maxOf(stateChunks.size, watchedChunks.size)
        for (i in 0 until rounds) {
            val dtos = stateChunks.getOrElse(i) { emptyList() }.map { RemoteProgress.from(it) }
            val watchedArrays = watchedChunks.getOrElse(i) { emptyList() }
                .map { listOf(it.first, it.second, it.third) }
            ApiClient.api.progressPush(
                itemsJson = gson.toJson(dtos),
                watchedJson = gson.toJson(watchedArrays),
            )
        }
    }

    // ── To the server ─────────────────────────────────────────────────────────

    // A single update to the server.
    fun push(context: Context, state: PlaybackState) {
        val app = context.applicationContext
        // Ids of zero or below are never pushed.
        if (!loggedIn(app) || state.collapsId <= 0) return
        scope.launch { runCatching { pushBatch(listOf(state), emptyList()) } }
    }

    fun pushWatched(context: Context, collapsId: Int, season: Int, episode: Int) {
        val app = context.applicationContext
        if (!loggedIn(app)) return
        scope.launch { runCatching { pushBatch(emptyList(), listOf(Triple(collapsId, season, episode))) } }
    }

    fun remove(context: Context, collapsId: Int) {
        val app = context.applicationContext
        if (!loggedIn(app)) return
        scope.launch { runCatching { ApiClient.api.progressRemove(collapsId = collapsId) } }
    }

    fun clearAll(context: Context) {
        val app = context.applicationContext
        if (!loggedIn(app)) return
        scope.launch { runCatching { ApiClient.api.progressRemove(all = "1") } }
    }
}
