package com.syreno.app.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Локальная «библиотека» на устройстве: избранное и история прослушиваний.
 * Сохраняется в SharedPreferences как JSON, переживает рестарт процесса.
 */
class Library(
    context: Context,
    // вызывается, когда трек убирается из избранного
    private val onRemoved: (Track) -> Unit = {}
) {

    private val prefs = context.getSharedPreferences("library", Context.MODE_PRIVATE)
    private val gson = Gson()

    var favorites by mutableStateOf(read(KEY_FAVORITES))
        private set

    var recent by mutableStateOf(read(KEY_RECENT))
        private set

    /** Вызывается при добавлении/удалении трека: (трек, лайкнут ли теперь). */
    var onChange: (Track, Boolean) -> Unit = { _, _ -> }

    fun isFavorite(track: Track) = favorites.any { it.id == track.id }

    fun toggleFavorite(track: Track) {
        val nowLiked = !isFavorite(track)
        // New likes go to the front. onRemoved runs before favorites changes, so it still sees the
        // old list.
        favorites = if (nowLiked) listOf(track) + favorites
        else { onRemoved(track); favorites.filter { it.id != track.id } }
        write(KEY_FAVORITES, favorites)
        onChange(track, nowLiked)
    }

    /** Пакетно добавить треки в избранное. */
    fun addAll(tracks: List<Track>) {
        val ids = favorites.map { it.id }.toSet()
        // Skips tracks already liked and duplicate ids within the batch, keeping the first of
        // each.
        val new = tracks.filter { it.id !in ids }.distinctBy { it.id }
        if (new.isEmpty()) return
        favorites = new + favorites
        write(KEY_FAVORITES, favorites)
        new.forEach { onChange(it, true) }
    }

    /** Пакетно убрать треки из избранного; onChange вызывается для каждого убранного. */
    fun removeAll(tracks: List<Track>) {
        val ids = tracks.map { it.id }.toSet()
        val removed = favorites.filter { it.id in ids }
        if (removed.isEmpty()) return
        removed.forEach { onRemoved(it) }
        favorites = favorites.filter { it.id !in ids }
        write(KEY_FAVORITES, favorites)
        removed.forEach { onChange(it, false) }
    }

    fun replaceRecent(list: List<Track>) {
        recent = list.take(RECENT_MAX)
        write(KEY_RECENT, recent)
    }

    /** Заменить избранное целиком. */
    fun replaceFavorites(list: List<Track>) {
        // для треков, которых нет в новом списке, вызывается onRemoved
        val keep = list.map { it.id }.toSet()
        favorites.filter { it.id !in keep }.forEach { onRemoved(it) }
        // The list is stored as given, with no dedup, and onChange is not called.
        favorites = list
        write(KEY_FAVORITES, favorites)
    }

    /** Добавляет трек в начало истории, убирая дубликат. */
    fun addRecent(track: Track) {
        // Moves a replayed track to the front: [A, B, C] plus B gives [B, A, C], capped at 50.
        recent = (listOf(track) + recent.filter { it.id != track.id }).take(RECENT_MAX)
        write(KEY_RECENT, recent)
    }

    // A missing key, unparsable JSON or a null result all give an empty list, so a bad entry never
    // stops construction.
    private fun read(key: String): List<Track> = runCatching {
        gson.fromJson<List<Track>?>(prefs.getString(key, null) ?: return emptyList(), listType)
    }.getOrNull() ?: emptyList()

    private fun write(key: String, list: List<Track>) {
        // apply() saves asynchronously; the in-memory state is already updated.
        prefs.edit().putString(key, gson.toJson(list)).apply()
    }

    companion object {
        private const val KEY_FAVORITES = "favorites"
        private const val KEY_RECENT = "recent"
        private const val RECENT_MAX = 50
        private val listType: Type = object : TypeToken<List<Track>>() {}.type
    }
}
