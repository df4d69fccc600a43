package com.dalvatec.app.data.promo

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.dalvatec.app.data.api.ApiClient
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Преролл перед фильмом. Рекламный сервер отдаёт конфигурацию (включён ли показ и минимальный
 * интервал между показами) и само объявление; интервал считается от последнего показа,
 * оба хранятся в SharedPreferences.
 */
object Preroll {
    private const val TAG = "Preroll"
    private const val CONFIG_URL = "https://cinema-api.example/api_ad.php?action=config"
    private const val AD_URL = "https://cinema-api.example/api_ad.php?action=ad"
    private const val DEFAULT_INTERVAL_MIN = 30L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = Gson()

    /** Объявление: видео, маяки показа, маяки по событиям (start, firstQuartile, midpoint, thirdQuartile, complete, skip). */
    data class Ad(
        val mediaUrl: String,
        val impressions: List<String> = emptyList(),
        val tracking: Map<String, List<String>> = emptyMap(),
        /** С какой миллисекунды можно пропустить; меньше нуля — нельзя. */
        val skipAfterMs: Long = -1L,
        /** Реклама внешнего рекламодателя (с пометкой и ссылкой), а не анонс самого сервиса. */
        val external: Boolean = false,
        val clickUrl: String? = null,
    )

    private class Config(
        @SerializedName("enabled") val enabled: Boolean?,
        @SerializedName("interval_min") val intervalMin: Long?,
    )

    private class AdResponse(@SerializedName("ad") val ad: AdJson?)

    private class AdJson(
        @SerializedName("media_url") val mediaUrl: String?,
        @SerializedName("impressions") val impressions: List<String>?,
        @SerializedName("tracking") val tracking: Map<String, List<String>>?,
        @SerializedName("skip_after_ms") val skipAfterMs: Long?,
        @SerializedName("external") val external: Boolean?,
        @SerializedName("click_url") val clickUrl: String?,
    )

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("preroll", Context.MODE_PRIVATE)

    /** Пора ли показать рекламу: показ включён и с прошлого показа прошёл интервал. */
    fun isDue(context: Context): Boolean {
        val p = prefs(context)
        if (!p.getBoolean("enabled", true)) return false
        val last = p.getLong("last_shown", 0L)
        val interval = p.getLong("interval_min", DEFAULT_INTERVAL_MIN) * 60_000L
        return System.currentTimeMillis() - last >= interval
    }

    fun markShown(context: Context) {
        prefs(context).edit().putLong("last_shown", System.currentTimeMillis()).apply()
    }

    /** Обновляет конфигурацию в фоне; при ошибке остаётся прежняя. */
    fun refreshConfig(context: Context) {
        val app = context.applicationContext
        scope.launch {
            runCatching {
                val config = gson.fromJson(get(CONFIG_URL), Config::class.java) ?: return@runCatching
                prefs(app).edit().apply {
                    config.enabled?.let { putBoolean("enabled", it) }
                    config.intervalMin?.let { putLong("interval_min", it.coerceAtLeast(0)) }
                }.apply()
            }.onFailure { Log.w(TAG, "config: ${it.message}") }
        }
    }

    /** Объявление для показа или null (нет рекламы, ошибка, пустой media_url). */
    suspend fun load(context: Context): Ad? = withContext(Dispatchers.IO) {
        runCatching {
            val ad = gson.fromJson(get(AD_URL), AdResponse::class.java)?.ad ?: return@runCatching null
            val media = ad.mediaUrl?.takeIf { it.isNotBlank() } ?: return@runCatching null
            Ad(
                mediaUrl = media,
                impressions = ad.impressions.orEmpty(),
                tracking = ad.tracking.orEmpty(),
                skipAfterMs = ad.skipAfterMs ?: -1L,
                external = ad.external ?: false,
                clickUrl = ad.clickUrl?.takeIf { it.isNotBlank() },
            )
        }.onFailure { Log.w(TAG, "load: ${it.message}") }.getOrNull()
    }

    /** GET по каждому адресу маяка в фоне; ошибки игнорируются. */
    fun fire(urls: List<String>?) {
        if (urls.isNullOrEmpty()) return
        scope.launch {
            for (url in urls) runCatching {
                ApiClient.okHttpClient.newCall(Request.Builder().url(url).build()).execute().close()
            }
        }
    }

    private fun get(url: String): String =
        ApiClient.okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            response.body?.string().orEmpty()
        }
}
