package com.syreno.app.data

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Учётка и синхронизация лайков и недавнего с сервером. Вход по нику и паролю,
 * токен хранится в настройках. Лайки уходят как точечные добавил/убрал, не весь список.
 */
class Account(
    context: Context,
    private val library: Library,
) {
    private val prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed request from cancelling the others; Main keeps nick changes
     * on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var nick by mutableStateOf(prefs.getString("nick", null))
        private set

    val loggedIn: Boolean get() = nick != null

    init {
        MusicApi.token = prefs.getString("token", null)
        // Every later like or unlike goes through push, including any made while the startup fetch
        // below is still running.
        library.onChange = ::push
        if (loggedIn) {
            scope.launch {
                runCatching { MusicApi.instance.favorites() }
                    .onSuccess { if (it.success) library.replaceFavorites(it.tracks.orEmpty()) }
                    .onFailure { if ((it as? HttpException)?.code() == 401) forget() }
                runCatching {
                    val json = Gson().toJson(library.recent.map { t -> t.id })
                    MusicApi.instance.recentSync(json)
                }.onSuccess { r -> if (r.success && !r.tracks.isNullOrEmpty()) library.replaceRecent(r.tracks) }
            }
        }
    }

    /** null, если всё ок, иначе текст ошибки для показа. */
    suspend fun login(nick: String, password: String, register: Boolean): String? {
        val resp = runCatching {
            val n = nick.trim()
            if (register) MusicApi.instance.register(n, password)
            else MusicApi.instance.login(n, password)
        }.getOrElse {
            // Failures other than HTTP, such as no network, all map to the connection message.
            return (it as? HttpException)?.let { http -> http.errorMessage() }
                ?: "Нет связи с сервером"
        }
        val token = resp.token
        // A success flag without a token still counts as a failure.
        if (!resp.success || token == null) return resp.error ?: "Ошибка сервера"
        prefs.edit().putString("token", token).putString("nick", resp.nick).apply()
        MusicApi.token = token
        this.nick = resp.nick
        // Отправляем локальное избранное и берём список, который вернул сервер.
        runCatching {
            val json = Gson().toJson(library.favorites.map { it.id })
            MusicApi.instance.favoritesSync(json)
        }.onSuccess { r -> if (r.success) library.replaceFavorites(r.tracks.orEmpty()) }
        // Недавнее тем же способом; пустой ответ локальный список не затирает.
        runCatching {
            val json = Gson().toJson(library.recent.map { t -> t.id })
            MusicApi.instance.recentSync(json)
        }.onSuccess { r -> if (r.success && !r.tracks.isNullOrEmpty()) library.replaceRecent(r.tracks) }
        return null
    }

    fun logout() {
        // forget() clears the token before the request goes out, so the request carries its own.
        val authorization = "Bearer ${MusicApi.token}"
        scope.launch { runCatching { MusicApi.instance.logout(authorization) } }
        forget()
    }

    private fun forget() {
        prefs.edit().clear().apply()
        MusicApi.token = null
        nick = null
    }

    /** Точечная отправка одного лайка на сервер. Без входа тихо ничего. */
    private fun push(track: Track, added: Boolean) {
        // While logged out, likes stay local only. Failed sends are just logged, never retried.
        if (!loggedIn) return
        scope.launch {
            runCatching {
                if (added) MusicApi.instance.favoriteAdd(track.id)
                else MusicApi.instance.favoriteRemove(track.id)
            }.onFailure { Log.w("Account", "favorite sync failed", it) }
        }
    }
}

/**
 * Returns the server's error text, or null if reading or parsing fails.
 */
fun HttpException.errorMessage(): String? = runCatching {
    val body = response()?.errorBody()?.string()
    val parsed = Gson().fromJson(body, SimpleResponse::class.java)
    parsed?.error
}.getOrNull()
