package com.dalvatec.app.data.room

import com.google.gson.JsonParser
import com.dalvatec.app.data.api.ApiClient
import com.dalvatec.app.data.api.DalvaTecApi
import com.dalvatec.app.data.model.RoomEvent
import com.dalvatec.app.data.model.RoomInvite
import com.dalvatec.app.data.model.RoomState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Сетевые вызовы совместного просмотра (комнаты). Все методы suspend и возвращают [Result]
 * с понятным сообщением на русском (берётся из API, если он прислал `message`).
 */
class RoomRepository {

    private val api: DalvaTecApi = ApiClient.api

    /** Результат очередного опроса состояния. */
    class Poll(val room: RoomState, val events: List<RoomEvent>, val lastEvent: Int)

    suspend fun create(
        collapsId: Int,
        movieId: Int,
        title: String,
        poster: String,
        season: Int,
        episode: Int,
        positionMs: Long,
        playing: Boolean
    ): Result<RoomState> = call {
        val response = api.roomCreate(collapsId, movieId, title, poster, season, episode, positionMs, if (playing) 1 else 0)
        response.room ?: throw Exception(response.message ?: "Не удалось создать комнату")
    }

    suspend fun invite(roomId: Int, username: String): Result<Unit> = call {
        // Surrounding spaces are trimmed so a padded username still matches.
        val response = api.roomInvite(roomId, username.trim())
        if (!response.success) throw Exception(response.message ?: "Не удалось пригласить")
    }

    suspend fun invites(): Result<List<RoomInvite>> = call { api.roomInvites().invites.orEmpty() }

    suspend fun respond(inviteId: Int, accept: Boolean): Result<RoomState?> = call {
        val response = api.roomRespond(inviteId, if (accept) 1 else 0)
        // Declining succeeds with null without checking `room`; only accepting requires one.
        if (accept) response.room ?: throw Exception(response.message ?: "Просмотр уже закончился") else null
    }

    suspend fun state(roomId: Int, afterEvent: Int): Result<Poll?> = call {
        val response = api.roomState(roomId, afterEvent)
        val room = response.room
        // A null Poll means the room is closed or missing, even when the request itself succeeded.
        if (response.closed || room == null) null else Poll(room, response.events.orEmpty(), response.lastEvent)
    }

    suspend fun react(roomId: Int, kind: String): Result<Unit> = call { api.roomReact(roomId, kind) }

    /** @return `true`, если комната ещё идёт (можно продолжать), `false` — если её закрыли. */
    suspend fun update(roomId: Int, season: Int, episode: Int, positionMs: Long, playing: Boolean): Result<Boolean> = call {
        val response = api.roomUpdate(roomId, season, episode, positionMs, if (playing) 1 else 0)
        !response.closed
    }

    suspend fun leave(roomId: Int): Result<Unit> = call { api.roomLeave(roomId) }

    /** Выполняет вызов в IO-диспетчере, любые ошибки превращает в Result.failure. */
    private suspend fun <T> call(block: suspend () -> T): Result<T> = withContext(Dispatchers.IO) {
        // recoverCatching rethrows the mapped throwable, so a failed Result carries the API's
        // `message` text instead of the raw HTTP error.
        runCatching { block() }.recoverCatching { throw it.serverMessageOrSelf() }
    }

    /**
     * Возвращает [Throwable] с понятным текстом: для HTTP-ошибки от API достаёт поле `message`
     * из тела ответа; для всего остального — исходное исключение.
     */
    private fun Throwable.serverMessageOrSelf(): Throwable = when (this) {
        is HttpException -> {
            // The error body is read inside runCatching, so a failed read gives a null body and
            // falls through to the generic text.
            val raw = runCatching { response()?.errorBody()?.string() }.getOrNull()
            // A body that is not a JSON object, has no `message`, or has a blank one gets the
            // fallback with the HTTP code.
            val message = runCatching {
                JsonParser.parseString(raw.orEmpty()).asJsonObject.get("message")?.asString
            }.getOrNull()?.takeIf { it.isNotBlank() }
                ?: "Совместный просмотр сейчас недоступен (ошибка ${code()})"
            Exception(message)
        }
        else -> this
    }
}
