package com.dalvatec.app.data.comments

import com.google.gson.JsonParser
import com.dalvatec.app.data.api.ApiClient
import com.dalvatec.app.data.model.Comment
import com.dalvatec.app.data.model.CommentReply
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

// Server-backed comments and replies. Every call runs on the IO dispatcher and
// reports failures through Result instead of throwing.
class CommentsRepository {

    private val api = ApiClient.api

    class Page(
        val items: List<Comment>,
        val total: Int,
        /** The movie's full comment count; falls back to [total] when absent. */
        val totalAll: Int,
    )

    suspend fun list(movieId: Int, page: Int = 1): Result<Page> = withContext(Dispatchers.IO) {
        runCatching {
            val r = api.comments(movieId, page)
            Page(r.items ?: emptyList(), r.total, r.totalAll ?: r.total)
        }
    }

    suspend fun add(movieId: Int, text: String, parentId: Int? = null): Result<Comment> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Surrounding whitespace is trimmed before sending.
                val r = api.addComment(movieId, text.trim(), parentId)
                // A response without an item becomes a failure carrying the server's message or a
                // fallback. It is not an HttpException, so serverMessageOrSelf passes it through
                // unchanged.
                r.item ?: throw Exception(r.message ?: "Не удалось отправить")
            }.recoverCatching { throw serverMessageOrSelf(it) }
        }

    // Replies to my comments; a missing list counts as empty.
    suspend fun replies(): Result<List<CommentReply>> = withContext(Dispatchers.IO) {
        runCatching { api.commentReplies().items ?: emptyList() }
    }

    // Mark replies up to [lastId] as seen.
    suspend fun repliesSeen(lastId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        // Returning Unit drops the response, so callers only learn success or failure.
        runCatching { api.commentRepliesSeen(lastId); Unit }
    }

    // Report a comment with a free-text reason.
    suspend fun report(id: Int, reason: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { api.reportComment(id, reason); Unit }
            .recoverCatching { throw serverMessageOrSelf(it) }
    }

    // Delete a comment; a server error message is surfaced as the failure.
    suspend fun delete(id: Int): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { api.deleteComment(id); Unit }
            .recoverCatching { throw serverMessageOrSelf(it) }
    }

    /** For an HTTP error, pulls the `message` field out of the JSON error body so
     *  callers can show the server's reason. Anything else, or a body without a
     *  usable message, passes through untouched. */
    private fun serverMessageOrSelf(e: Throwable): Throwable {
        if (e !is HttpException) return e
        // Any parse failure, such as a non-JSON body, a JSON array or a non-string message, yields
        // null, so the original exception is returned.
        val msg = runCatching {
            // Reading the error body consumes it. A missing body becomes empty text and falls
            // through to the original error.
            val body = e.response()?.errorBody()?.string().orEmpty()
            JsonParser.parseString(body).asJsonObject.get("message")?.asString
        }.getOrNull()
        return if (!msg.isNullOrBlank()) Exception(msg) else e
    }
}
