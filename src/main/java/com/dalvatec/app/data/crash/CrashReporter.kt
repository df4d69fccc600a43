package com.dalvatec.app.data.crash

import android.content.Context
import android.os.Build
import android.util.Log
import com.dalvatec.app.BuildConfig
import com.dalvatec.app.data.api.ApiClient
import com.dalvatec.app.util.installId
import com.dalvatec.app.util.isTv
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/**
 * Анонимный сбор краш-репортов: ловит необработанное исключение, сохраняет
 * на диск и отправляет позже через sendPending. Идентификация — install id.
 * Ошибки отправки игнорируются — крашлог не должен вызывать новых падений.
 */
object CrashReporter {
    private const val TAG = "CrashReporter"
    private const val MAX_FILES = 10
    private const val ENDPOINT = "https://api.example/api_crash.php?action=report"

    private fun dir(context: Context): File = File(context.filesDir, "crashes")

    /** Подключает глобальный обработчик необработанных исключений. */
    fun install(context: Context) {
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                save(app, thread, throwable)
            } catch (_: Throwable) {
                // сохранить не вышло — передаём дальше стандартному обработчику
            }
            previous?.uncaughtException(thread, throwable)
        }
    }

    private fun save(context: Context, thread: Thread, throwable: Throwable) {
        val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }.toString()
        val json = JSONObject()
            .put("stack", trace.take(32_000))
            .put("thread", thread.name)
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("version_code", BuildConfig.VERSION_CODE)
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".take(120))
            .put("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            .put("tv", if (isTv(context)) "1" else "0")
            .put("happened_at", System.currentTimeMillis() / 1000)

        val d = dir(context).apply { mkdirs() }
        File(d, "crash-${System.currentTimeMillis()}.json").writeText(json.toString())
        // ограничиваем число файлов, чтобы при бесконечном цикле падений не забить диск
        d.listFiles()?.sortedByDescending { it.name }?.drop(MAX_FILES)?.forEach { it.delete() }
    }

    /** Отправляет сохранённые при прошлых падениях репорты; недоставленные остаются до следующей попытки. */
    fun sendPending(context: Context) {
        val files = dir(context).listFiles()?.filter { it.extension == "json" }?.sortedBy { it.name }
            ?.takeIf { it.isNotEmpty() } ?: return
        val clientId = installId(context)
        for (file in files) {
            val json = runCatching { JSONObject(file.readText()) }.getOrNull()
            if (json == null) { file.delete(); continue } // битый файл — выкидываем, не залипаем
            val body = FormBody.Builder().add("client_id", clientId)
            json.keys().forEach { body.add(it, json.optString(it)) }
            val request = Request.Builder().url(ENDPOINT).post(body.build()).build()
            val ok = runCatching {
                ApiClient.okHttpClient.newCall(request).execute().use { it.code in 200..299 || it.code in 400..499 && it.code !in setOf(404, 408, 429) }
            }.getOrElse {
                Log.w(TAG, "send failed: ${it.message}")
                false
            }
            if (ok) file.delete() else return // не доставлено — дослать в следующий раз
        }
    }
}
