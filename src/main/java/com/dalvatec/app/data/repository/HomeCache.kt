/*
 * Keeps the Home screen rows in one JSON file in the app's files directory, written and read with
 * Gson on the IO dispatcher. save stamps the time and skips empty rows. load treats a missing,
 * unreadable or empty file as no cache, so callers get either null or rows with content.
 */
package com.dalvatec.app.data.repository

import android.content.Context
import com.google.gson.Gson
import com.dalvatec.app.data.model.CollectionCard
import com.dalvatec.app.data.model.MovieCard
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Disk cache for the Home screen rows.
 */
object HomeCache {

    data class Rows(
        val newMovies: List<MovieCard> = emptyList(),
        val collections: List<CollectionCard> = emptyList(),
        val popular: List<MovieCard> = emptyList(),
        val films: List<MovieCard> = emptyList(),
        val series: List<MovieCard> = emptyList(),
        val savedAt: Long = 0L
    ) {
        /**
         * Collections are not checked, so rows holding only collections count as empty and are
         * neither saved nor returned by load.
         */
        val isEmpty: Boolean
            get() = newMovies.isEmpty() && popular.isEmpty() && films.isEmpty() && series.isEmpty()
    }

    private const val FILE = "home_cache_v1.json"
    private val gson = Gson()

    private fun file(context: Context) = File(context.applicationContext.filesDir, FILE)

    suspend fun load(context: Context): Rows? = withContext(Dispatchers.IO) {
        runCatching {
            val f = file(context)
            if (!f.exists()) return@runCatching null
            gson.fromJson(f.readText(), Rows::class.java)
                ?.takeUnless { it.isEmpty }
        }.getOrNull()
    }

    suspend fun save(context: Context, rows: Rows) = withContext(Dispatchers.IO) {
        if (rows.isEmpty) return@withContext
        runCatching {
            val f = file(context)
            // Write to a temp file first, then rename over the real cache file
            val tmp = File(f.parentFile, "$FILE.tmp")
            // savedAt is set on this copy, so any value the caller put in rows is overwritten.
            tmp.writeText(gson.toJson(rows.copy(savedAt = System.currentTimeMillis())))
            tmp.renameTo(f)
        }
    }
}
