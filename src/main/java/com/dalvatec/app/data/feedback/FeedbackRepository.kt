package com.dalvatec.app.data.feedback

import android.content.Context
import com.google.gson.JsonParser
import com.dalvatec.app.BuildConfig
import com.dalvatec.app.data.api.ApiClient
import com.dalvatec.app.data.model.FeedbackItem
import com.dalvatec.app.util.deviceDescription
import com.dalvatec.app.util.installId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Отзывы пользователя: отправка, лента и отметка о прочтении.
 * clientId берём из идентификатора установки (`installId`).
 */
class FeedbackRepository(context: Context) {

    private val app = context.applicationContext
    private val api = ApiClient.api
    private val clientId by lazy { installId(app) }
    private val device by lazy { deviceDescription(app) }

    /** Тип-категория + необязательное текстовое сообщение + привязка к тайтлу. */
    suspend fun send(
        category: FeedbackCategory,
        message: String?,
        ctx: FeedbackContext
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // A blank or whitespace-only message is sent as null, e.g. "  " becomes null.
            val text = message?.trim()?.takeIf { it.isNotEmpty() }
            val envelope = api.sendFeedback(
                clientId = clientId,
                category = category.key,
                message = text,
                movieId = ctx.movieId,
                season = ctx.season,
                episode = ctx.episode,
                appVersion = BuildConfig.VERSION_NAME,
                device = device
            )
            // A response that arrives but reports success=false still counts as a failure. This
            // exception is not an HttpException, so it passes through serverMessageOrSelf
            // unchanged.
            if (!envelope.success) {
                throw Exception(envelope.message ?: "Не удалось отправить")
            }
            Unit
        }.onFailure { e ->
            // Если сервер вернул {"message": "..."}, поднимаем его как обычное
            // сообщение; иначе остаётся исходное исключение.
            return@withContext Result.failure(serverMessageOrSelf(e))
        }
    }

    /** Лента отзывов и ответов. */
    suspend fun list(): Result<List<FeedbackItem>> = withContext(Dispatchers.IO) {
        runCatching {
            // A missing items field gives an empty list, not a failure.
            api.feedbackList(clientId).items ?: emptyList()
        }
    }

    /**
     * Помечает прочитанными сообщения с указанными ids.
     * Ошибка не критична и игнорируется.
     */
    suspend fun markRead(ids: List<Int>): Unit = withContext(Dispatchers.IO) {
        // An empty list makes no request.
        if (ids.isEmpty()) return@withContext
        // Failures are dropped on purpose. The ids go as one comma list, e.g. [3, 7] becomes
        // "3,7".
        runCatching { api.feedbackMarkRead(clientId = clientId, ids = ids.joinToString(",")) }
    }

    /** Достаёт поле "message" из тела ошибки HTTP; если его нет — возвращает исходное исключение. */
    private fun serverMessageOrSelf(e: Throwable): Throwable {
        if (e !is HttpException) return e
        val serverMessage = runCatching {
            val body = e.response()?.errorBody()?.string()
            // An empty or non-JSON body, or one that is not an object, throws here and yields
            // null, so the original HttpException is kept.
            JsonParser.parseString(body ?: "").asJsonObject.get("message")?.asString
        }.getOrNull()
        return if (!serverMessage.isNullOrBlank()) Exception(serverMessage) else e
    }
}
