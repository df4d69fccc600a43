/*
 * Keeps the signed-in user's friends, incoming and outgoing requests, unseen count and received
 * track recommendations as Compose state loaded from MusicApi. Friend actions go through call,
 * which replaces all three lists and unseen from any successful FriendsResponse and turns failures
 * into error text. When the account is logged out, refresh and loadInbox wipe every field instead
 * of calling the server.
 */
package com.syreno.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import retrofit2.HttpException

class Friends(private val account: Account) {
    /**
     * Each field is written only inside this class, so screens reading it recompose after every
     * request.
     */
    var friends by mutableStateOf<List<String>>(emptyList()); private set
    var incoming by mutableStateOf<List<String>>(emptyList()); private set
    var outgoing by mutableStateOf<List<String>>(emptyList()); private set
    var unseen by mutableIntStateOf(0); private set

    var inbox by mutableStateOf<List<Recommendation>>(emptyList()); private set
    var inboxLoading by mutableStateOf(false); private set

    /** Подтянуть список друзей с сервера. */
    suspend fun refresh() {
        if (!account.loggedIn) { clear(); return }
        call { MusicApi.instance.friends() }
    }

    /**
     * Only add trims the nick; accept and remove send it as given.
     */
    suspend fun add(nick: String): String? = call { MusicApi.instance.friendAdd(nick.trim()) }
    suspend fun accept(nick: String): String? = call { MusicApi.instance.friendAccept(nick) }
    suspend fun remove(nick: String): String? = call { MusicApi.instance.friendRemove(nick) }

    /** Отправить один трек выбранным друзьям с сообщением. Возвращает
     *  сообщение об ошибке или null при успехе. */
    suspend fun send(track: Track, nicks: List<String>, message: String): String? = runCatching {
        // The nick list goes out as one JSON array string, e.g. listOf("a", "b") becomes
        // ["a","b"].
        val resp = MusicApi.instance.recommend(
            track.id,
            Gson().toJson(nicks),
            message.trim(),
        )
        if (resp.success) null else resp.error ?: "Не получилось отправить"
    }.getOrElse { message(it) }

    /** Загрузить входящие рекомендации. */
    suspend fun loadInbox() {
        if (!account.loggedIn) { clear(); return }
        inboxLoading = true
        // Any thrown error becomes null, so a failed load leaves inbox and unseen as they were.
        val r = runCatching { MusicApi.instance.recommendations() }
            .getOrNull()
        if (r != null && r.success) {
            inbox = r.items ?: emptyList()
            unseen = 0
        }
        // Reached on both paths, so the loading flag cannot stay stuck at true.
        inboxLoading = false
    }

    suspend fun delete(item: Recommendation) {
        // The item disappears before the request, and a failed delete does not bring it back.
        inbox = inbox.filterNot { it.id == item.id }            // мгновенно убираем из списка
        runCatching { MusicApi.instance.recommendationDelete(item.id) }
    }

    /** Общая обёртка: вызвать запрос и привести вид из ответа; вернёт текст ошибки или null. */
    private suspend fun call(block: suspend () -> FriendsResponse): String? = try {
        val r = block()
        if (r.success) {
            friends = r.friends ?: emptyList()
            incoming = r.incoming ?: emptyList()
            outgoing = r.outgoing ?: emptyList()
            unseen = r.unseen
            null
        } else {
            r.error ?: "Ошибка сервера"
        }
    } catch (e: Throwable) {
        // Any exception, not just HTTP errors, returns a message rather than propagating.
        message(e)
    }

    private fun clear() {
        friends = emptyList(); incoming = emptyList(); outgoing = emptyList()
        unseen = 0; inbox = emptyList()
    }

    private fun message(e: Throwable): String =
        (e as? HttpException)?.let(::errorMessage) ?: "Нет связи с сервером"
}
