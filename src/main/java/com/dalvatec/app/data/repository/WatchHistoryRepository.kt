/*
 * Stores Continue Watching progress and watched episodes in one Preferences DataStore, keyed per
 * collapsId. Each playback state is a pipe-joined string under state_ plus the id, built by
 * saveState and read back by parseState, so both must keep the same field order. The update
 * methods load a state, copy it with changes and save it again. Watched episodes are a
 * comma-joined season:episode list under watched_ plus the id, read either as a one-time snapshot
 * through first() or as a Flow that emits again on each store update.
 */
package com.dalvatec.app.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dalvatec.app.data.model.PlaybackState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

val Context.watchHistoryDataStore: DataStore<Preferences> by preferencesDataStore(name = "watch_history")

/**
 * Continue Watching storage via DataStore Preferences.
 * Key: "state_{collapseId}" → "season|episode|episodeTitle|posMs|durMs|qualityId|audioIdx|movieId|movieTitle|poster|updatedAt|isSeries|hidden"
 */
class WatchHistoryRepository(private val context: Context) {

    private fun keyFor(collapsId: Int) = stringPreferencesKey("state_$collapsId")

    // Pipes in the titles and poster become spaces so parseState's split keeps field positions; a
    // null isSeries and a false hidden are both written as empty fields, which parseState reads
    // back as null and false.
    suspend fun saveState(state: PlaybackState) {
        val data = listOf(
            state.season.toString(),
            state.episode.toString(),
            state.episodeTitle.replace("|", " "),
            state.positionMs.toString(),
            state.durationMs.toString(),
            state.qualityId,
            state.audioIndex.toString(),
            state.movieId.toString(),
            state.movieTitle.replace("|", " "),
            state.moviePoster.replace("|", " "),
            state.updatedAt.toString(),
            when (state.isSeries) { true -> "1"; false -> "0"; null -> "" },
            if (state.hidden) "1" else "",
        ).joinToString("|")

        context.watchHistoryDataStore.edit { prefs ->
            prefs[keyFor(state.collapsId)] = data
        }
    }

    suspend fun loadState(collapsId: Int): PlaybackState? {
        // Returns null when nothing is stored for this id or the stored string fails to parse.
        val data = context.watchHistoryDataStore.data.first()[keyFor(collapsId)] ?: return null
        return parseState(collapsId, data)
    }

    /**
     * Update movie metadata (title/poster) for an existing state.
     */
    suspend fun updateMeta(collapsId: Int, movieId: Int, title: String, poster: String) {
        // Does nothing without a parsable state, so it never creates a new entry.
        val existing = loadState(collapsId) ?: return
        saveState(existing.copy(movieId = movieId, movieTitle = title, moviePoster = poster))
    }

    /**
     * Mark state as hidden from Continue Watching (the stored data is kept).
     */
    suspend fun hideFromContinue(collapsId: Int): PlaybackState? {
        val existing = loadState(collapsId) ?: return null
        // updatedAt grows by one, e.g. 5000 to 5001, so in the newest-first allStates flow this
        // entry ranks above another stored at 5000.
        val hidden = existing.copy(hidden = true, updatedAt = existing.updatedAt + 1)
        saveState(hidden)
        return hidden
    }

    /**
     * Update isSeries field for existing state.
     */
    suspend fun updateIsSeries(collapsId: Int, isSeries: Boolean) {
        val existing = loadState(collapsId) ?: return
        saveState(existing.copy(isSeries = isSeries))
    }

    // ── Watched state: "season:episode" pairs stored under "watched_{collapseId}" ──

    private fun watchedKey(collapsId: Int) = stringPreferencesKey("watched_$collapsId")

    // Reading and writing within one edit block keeps this a single transaction; an already listed
    // episode leaves the value untouched, e.g. "1:3" plus 1:4 gives "1:3,1:4", and adding 1:4
    // again changes nothing.
    suspend fun markWatched(collapsId: Int, season: Int, episode: Int) {
        val item = "$season:$episode"
        context.watchHistoryDataStore.edit { prefs ->
            val existing = prefs[watchedKey(collapsId)] ?: ""
            val items = existing.split(",").filter { it.isNotBlank() }
            if (item !in items) {
                prefs[watchedKey(collapsId)] = (items + item).joinToString(",")
            }
        }
    }

    fun watchedFlow(collapsId: Int): Flow<Set<Pair<Int, Int>>> =
        context.watchHistoryDataStore.data.map { prefs ->
            val raw = prefs[watchedKey(collapsId)] ?: ""
            // A missing value splits into one empty part, and any part that is not two integers
            // joined by a colon is dropped, e.g. "1:3,x:2,2:5" gives {(1,3),(2,5)}.
            raw.split(",").mapNotNull { part ->
                val seg = part.split(":")
                if (seg.size == 2) {
                    val s = seg[0].toIntOrNull()
                    val e = seg[1].toIntOrNull()
                    if (s != null && e != null) s to e else null
                } else null
            }.toSet()
        }

    /**
     * Get all watched items: List<Triple<collapseId, season, episode>>
     */
    suspend fun allWatched(): List<Triple<Int, Int, Int>> {
        val prefs = context.watchHistoryDataStore.data.first()
        val result = mutableListOf<Triple<Int, Int, Int>>()
        // Only keys named watched_ followed by an integer are read; a non-string value is treated
        // as empty and contributes nothing.
        prefs.asMap().forEach { (key, value) ->
            val keyName = key.name
            if (!keyName.startsWith("watched_")) return@forEach
            val collapsId = keyName.removePrefix("watched_").toIntOrNull() ?: return@forEach
            val raw = value as? String ?: ""
            raw.split(",").forEach { part ->
                val seg = part.split(":")
                if (seg.size == 2) {
                    val s = seg[0].toIntOrNull()
                    val e = seg[1].toIntOrNull()
                    if (s != null && e != null) result.add(Triple(collapsId, s, e))
                }
            }
        }
        return result
    }

    /**
     * Batch-add watched items. Items: List<Triple<collapseId, season, episode>>
     */
    suspend fun addWatched(items: Collection<Triple<Int, Int, Int>>) {
        // An empty batch returns before opening an edit, so nothing is written.
        if (items.isEmpty()) return
        context.watchHistoryDataStore.edit { prefs ->
            items.groupBy { it.first }.forEach { (collapsId, episodes) ->
                val existing = prefs[watchedKey(collapsId)] ?: ""
                // Existing entries keep their order and new ones are appended once each, e.g.
                // "1:1" plus (1,1) and (1,2) becomes "1:1,1:2".
                val set = existing.split(",").filter { it.isNotBlank() }.toMutableSet()
                episodes.forEach { (_, s, e) -> set.add("$s:$e") }
                prefs[watchedKey(collapsId)] = set.joinToString(",")
            }
        }
    }

    // Returns every parsable state, hidden ones included, with no sorting and no limit, unlike the
    // allStates property below.
    suspend fun allStates(): List<PlaybackState> {
        val prefs = context.watchHistoryDataStore.data.first()
        return prefs.asMap().mapNotNull { (key, value) ->
            val keyName = key.name
            if (!keyName.startsWith("state_")) return@mapNotNull null
            val collapsId = keyName.removePrefix("state_").toIntOrNull() ?: return@mapNotNull null
            val data = value as? String ?: return@mapNotNull null
            parseState(collapsId, data)
        }
    }

    // Removes the progress and the watched list for this id in one edit.
    suspend fun removeState(collapsId: Int) {
        context.watchHistoryDataStore.edit { prefs ->
            prefs.remove(keyFor(collapsId))
            prefs.remove(watchedKey(collapsId))
        }
    }

    suspend fun clearAll() {
        context.watchHistoryDataStore.edit { it.clear() }
    }

    // Re-parses all state keys on each emission and keeps the newest MAX_ITEMS by updatedAt, so of
    // 60 states the 10 oldest are left out; hidden states are not filtered here.
    val allStates: Flow<List<PlaybackState>>
        get() = context.watchHistoryDataStore.data
            .map { prefs ->
                prefs.asMap().mapNotNull { (key, value) ->
                    val keyName = key.name
                    if (!keyName.startsWith("state_")) return@mapNotNull null
                    val collapsId = keyName.removePrefix("state_").toIntOrNull() ?: return@mapNotNull null
                    val data = value as? String ?: return@mapNotNull null
                    parseState(collapsId, data)
                }.sortedByDescending { it.updatedAt }.take(MAX_ITEMS)
            }

    private fun parseState(collapsId: Int, raw: String): PlaybackState? {
        val parts = raw.split("|")
        // Indexes 0 to 10 are required; 11 and 12 may be missing, giving a null isSeries and a
        // false hidden, and any number that fails to parse makes the whole result null.
        if (parts.size < 11) return null
        return try {
            PlaybackState(
                movieId = parts[7].toInt(),
                collapsId = collapsId,
                movieTitle = parts[8],
                moviePoster = parts[9],
                season = parts[0].toInt(),
                episode = parts[1].toInt(),
                episodeTitle = parts[2],
                positionMs = parts[3].toLong(),
                durationMs = parts[4].toLong(),
                qualityId = parts[5],
                audioIndex = parts[6].toInt(),
                updatedAt = parts[10].toLong(),
                isSeries = when (parts.getOrNull(11)) { "1" -> true; "0" -> false; else -> null },
                hidden = parts.getOrNull(12) == "1",
            )
        } catch (_: Exception) { null }
    }

    companion object {
        private const val MAX_ITEMS = 50
    }
}
