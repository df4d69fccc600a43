package com.dalvatec.app.data.presence

import android.content.Context
import android.util.Log
import com.dalvatec.app.data.api.ApiClient
import com.dalvatec.app.util.installId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

/**
 * Отметка «онлайн» на сервере API: POST api_presence.php?action=ping с client_id и activity.
 * Сессионная cookie уходит через общий клиент, так что сервер знает и вошедшего пользователя.
 */
object Presence {
    private const val TAG = "Presence"
    private const val ENDPOINT = "https://cinema-api.example/api_presence.php?action=ping"

    enum class Activity(val key: String) {
        Browse("browse"),
    }

    /** Никогда не бросает: сбой сети только пишется в лог. */
    suspend fun ping(context: Context, activity: Activity) = withContext(Dispatchers.IO) {
        runCatching {
            val body = FormBody.Builder()
                .add("client_id", installId(context))
                .add("activity", activity.key)
                .build()
            val request = Request.Builder().url(ENDPOINT).post(body).build()
            ApiClient.okHttpClient.newCall(request).execute().close()
        }.onFailure { Log.w(TAG, "ping failed: ${it.message}") }
        Unit
    }
}
