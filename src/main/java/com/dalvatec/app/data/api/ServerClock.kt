package com.dalvatec.app.data.api

import android.content.Context
import android.content.SharedPreferences
import java.util.Date
import kotlin.math.abs
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor

/**
 * Синхронизация локального времени с сервером.
 * Смещение считаем по заголовку Date любого ответа от нашего сервера.
 */
object ServerClock {
    private val apiHost by lazy { "https://cinema-api.example/".toHttpUrlOrNull()?.host }
    private var prefs: SharedPreferences? = null

    @Volatile
    private var offsetMs: Long = 0L

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("server_clock", Context.MODE_PRIVATE)
        offsetMs = prefs?.getLong("offset", 0L) ?: 0L
    }

    /** Текущее время с поправкой на смещение часов устройства. */
    fun now(): Long = System.currentTimeMillis() + offsetMs

    val interceptor: Interceptor = Interceptor { chain ->
        val sentAt = System.currentTimeMillis()
        val response = chain.proceed(chain.request())
        if (response.request.url.host == apiHost) {
            val serverDate: Date? = response.headers.getDate("Date")
            if (serverDate != null) {
                val receivedAt = System.currentTimeMillis()
                val roundTripMid = (sentAt + receivedAt) / 2
                // +500 — компенсация усечения заголовка Date до секунды
                val measured = serverDate.time + 500L - roundTripMid
                // не дёргаем настройки при каждом запросе, только при изменении более чем на 2 сек
                if (abs(measured - offsetMs) > 2_000) {
                    offsetMs = measured
                    prefs?.edit()?.putLong("offset", measured)?.apply()
                }
            }
        }
        response
    }
}
