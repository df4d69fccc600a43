/*
 * Signs users in, registers, deletes and logs out accounts, and makes per-user favorite and vote
 * calls through DalvaTecApi, running each call on the IO dispatcher and returning a Result. The
 * signed-in user lives in a companion-level MutableStateFlow that all instances share. saveUser
 * mirrors it into the "dalvatec_auth" preferences, and clearUser, logout, deleteAccount or
 * onServerSaysLoggedOut wipe it. Registration is a sequence: registerStart returns a token, then
 * either registerStatus polling or registerCode (with registerResend) finishes it. For auth calls,
 * HTTP error bodies are searched for a server "message" to show instead of the raw exception.
 */
package com.dalvatec.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonParser
import com.dalvatec.app.data.api.ApiClient
import com.dalvatec.app.data.api.DalvaTecApi
import com.dalvatec.app.data.api.SessionCookieJar
import com.dalvatec.app.data.model.AuthUser
import com.dalvatec.app.data.model.VoteState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.HttpException

/**
 * Instances hold no user state of their own, so any number can exist and they all read and write
 * the same companion flow and preferences file.
 */
class AuthRepository(context: Context) {
    private val api: DalvaTecApi = ApiClient.api
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("dalvatec_auth", Context.MODE_PRIVATE)

    /**
     * Read-only view of the shared flow, so every instance's userFlow emits the same values.
     */
    val userFlow: StateFlow<AuthUser?> = sharedUser.asStateFlow()

    init {
        // Each construction overwrites this, so the companion's onServerSaysLoggedOut can reach
        // the preferences without an instance.
        appContext = context.applicationContext
        // Восстанавливаем только один раз при первом инстанцировании.
        if (!restored) {
            // The flag is set before reading prefs, so a restore that finds nothing is not retried
            // by later instances.
            restored = true
            val id = prefs.getInt("user_id", -1)
            val name = prefs.getString("user_name", null)
            val email = prefs.getString("user_email", null)
            // A missing "user_id" reads as -1 and fails this test; email may be null, but a
            // restored user also needs a name and a live session cookie.
            if (id > 0 && name != null && SessionCookieJar.hasSession()) {
                sharedUser.value = AuthUser(id, name, email)
            }
        }
    }

    fun isLoggedIn(): Boolean = sharedUser.value != null

    suspend fun login(login: String, password: String): Result<AuthUser> = withContext(Dispatchers.IO) {
        try {
            val response = api.login(login.trim(), password)
            val user = response.user
            if (response.success && user != null) {
                saveUser(user)
                Result.success(user)
            } else {
                Result.failure(Exception(response.message ?: "Ошибка входа"))
            }
        } catch (e: Exception) {
            // Auth calls turn HTTP errors into the server's own message where one can be read.
            Result.failure(e.serverMessageOrSelf())
        }
    }

    suspend fun registerMethods(): List<String> = withContext(Dispatchers.IO) {
        try {
            // A null methods list from the server becomes empty, while any thrown error falls back
            // to telegram only.
            api.registerMethods().methods ?: emptyList()
        } catch (_: Throwable) {
            // Запасной вариант при любой ошибке запроса.
            listOf("telegram")
        }
    }

    suspend fun registerStart(
        login: String, email: String, password: String, method: String
    ): Result<PendingRegistration> = withContext(Dispatchers.IO) {
        try {
            val response = api.registerStart(login.trim(), email.trim(), password, method)
            val token = response.token
            if (response.success && token != null) {
                Result.success(
                    PendingRegistration(token, response.method ?: method, response.tgLink)
                )
            } else {
                Result.failure(Exception(response.message ?: "Ошибка регистрации"))
            }
        } catch (e: Exception) {
            Result.failure(e.serverMessageOrSelf())
        }
    }

    /**
     * Проверить статус заявки. success+confirmed -> вход совершён.
     * success без confirmed -> ещё ждём. !success -> ошибка заявки.
     */
    suspend fun registerStatus(token: String): Result<AuthUser?> = withContext(Dispatchers.IO) {
        try {
            val response = api.registerStatus(token)
            // An unsuccessful status means the registration itself is no longer valid, as opposed
            // to merely unconfirmed.
            if (!response.success) {
                return@withContext Result.failure(
                    Exception(response.message ?: "Заявка устарела")
                )
            }
            val user = response.user
            if (response.confirmed && user != null) {
                saveUser(user)
                Result.success(user)
            } else {
                // Success with null means still waiting, so the caller should poll again with the
                // same token.
                Result.success(null)
            }
        } catch (e: Exception) {
            Result.failure(e.serverMessageOrSelf())
        }
    }

    suspend fun registerCode(token: String, code: String): Result<AuthUser> =
        withContext(Dispatchers.IO) {
            try {
                val response = api.registerCode(token, code)
                val user = response.user
                if (response.success && user != null) {
                    saveUser(user)
                    Result.success(user)
                } else {
                    Result.failure(Exception(response.message ?: "Неверный код"))
                }
            } catch (e: Exception) {
                Result.failure(e.serverMessageOrSelf())
            }
        }

    /** Запросить повторную отправку кода по токену заявки. */
    suspend fun registerResend(token: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // A resend goes through the code endpoint with no code and "1" as the third argument.
            val response = api.registerCode(token, null, "1")
            if (response.success) Result.success(Unit)
            else Result.failure(Exception(response.message ?: "Не удалось отправить"))
        } catch (e: Exception) {
            Result.failure(e.serverMessageOrSelf())
        }
    }

    /**
     * Удалить собственный аккаунт. После успеха сбрасываем всё локальное
     * состояние (cookie, user, prefs) как при обычном logout.
     */
    suspend fun deleteAccount(password: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = api.deleteAccount(password)
            if (response.success) {
                // Local state is cleared only after the server confirms deletion, so a wrong
                // password leaves the session intact.
                clearUser()
                SessionCookieJar.clear()
                Result.success(Unit)
            } else {
                Result.failure(Exception(response.message ?: "Не удалось удалить аккаунт"))
            }
        } catch (e: Exception) {
            Result.failure(e.serverMessageOrSelf())
        }
    }

    suspend fun logout(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Server errors are ignored; the local user, prefs and cookies are cleared anyway and
            // the result is always success.
            api.logout()
        } catch (_: Exception) {
        }
        clearUser()
        SessionCookieJar.clear()
        Result.success(Unit)
    }

    // FAVORITES

    suspend fun getFavorites(): Result<List<Int>> = withContext(Dispatchers.IO) {
        try {
            val response = api.getFavorites()
            if (response.success) Result.success(response.favorites ?: emptyList())
            else Result.failure(Exception(response.message ?: "Not logged in"))
        } catch (e: Exception) {
            // Unlike the auth methods, favorite and vote calls pass exceptions through without
            // reading the server message.
            Result.failure(e)
        }
    }

    suspend fun addFavorite(newsId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = api.addFavorite(newsId)
            if (response.success) Result.success(Unit)
            else Result.failure(Exception(response.message ?: "Ошибка"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun voteState(movieId: Int): Result<VoteState> = withContext(Dispatchers.IO) {
        try {
            val response = api.voteState(movieId)
            // The VoteState response object itself is the result value.
            if (response.success) Result.success(response)
            else Result.failure(Exception(response.message ?: "Ошибка"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun vote(movieId: Int, vote: Int): Result<VoteState> = withContext(Dispatchers.IO) {
        try {
            val response = api.vote(movieId, vote)
            if (response.success) Result.success(response)
            else Result.failure(Exception(response.message ?: "Ошибка"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun removeFavorite(newsId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = api.removeFavorite(newsId)
            if (response.success) Result.success(Unit)
            else Result.failure(Exception(response.message ?: "Ошибка"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun saveUser(user: AuthUser) {
        // The flow updates at once, while apply() writes the preferences asynchronously.
        sharedUser.value = user
        prefs.edit()
            .putInt("user_id", user.id)
            .putString("user_name", user.name)
            .putString("user_email", user.email)
            .apply()
    }

    private fun clearUser() {
        sharedUser.value = null
        // clear() wipes every key in "dalvatec_auth", not only the three user keys.
        prefs.edit().clear().apply()
    }

    private fun Exception.serverMessageOrSelf(): Throwable {
        if (this !is HttpException) return this
        return try {
            val body = response()?.errorBody()?.string()
            // A missing body parses as an empty string, asJsonObject then throws, and the catch
            // returns the original exception; a blank message also falls back to it.
            val json = JsonParser.parseString(body ?: "").asJsonObject
            json.get("message")?.asString?.takeIf { it.isNotBlank() }?.let { Exception(it) } ?: this
        } catch (_: Throwable) {
            this
        }
    }

    /** Данные незавершённой регистрации. */
    data class PendingRegistration(
        val token: String,
        val method: String,
        val tgLink: String?
    )

    companion object {
        /**
         * Process-wide state shared by all instances and the companion functions below.
         */
        private val sharedUser = MutableStateFlow<AuthUser?>(null)
        @Volatile
        private var appContext: Context? = null
        @Volatile
        private var restored = false

        /**
         * Эмитится, когда сервер сообщил, что сессия, которую мы
         * считали живой, больше не действует.
         */
        val sessionExpired = MutableStateFlow(false)

        /**
         * Сбрасывает пользователя, сохранённые данные и cookie, если сервер
         * сообщил, что пользователь не вошёл.
         */
        fun onServerSaysLoggedOut() {
            // Returning early when no user is known means sessionExpired fires only when a
            // remembered session is lost.
            if (sharedUser.value == null) return
            sharedUser.value = null
            appContext?.getSharedPreferences("dalvatec_auth", Context.MODE_PRIVATE)
                ?.edit()?.clear()?.apply()
            SessionCookieJar.clear()
            // Nothing here sets this back to false, so observers see true until something else
            // resets it.
            sessionExpired.value = true
        }
    }
}
