/*
 * Turns any failure into one of a fixed set of error kinds, each carrying a title and a hint for
 * the error screen. from() walks the cause chain and lets the first recognised cause decide.
 * isNetworkError counts the connection, timeout and TLS kinds as network faults.
 */
package com.dalvatec.app.util

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import retrofit2.HttpException

/** Вид ошибки для экрана ошибки: заголовок и подсказка простыми словами. */
enum class AppError(val title: String, val hint: String) {
    NO_INTERNET("Нет подключения к интернету", "Проверьте подключение к сети и попробуйте снова"),
    TIMEOUT("Сервер не отвечает", "Соединение слишком медленное. Попробуйте ещё раз"),
    SERVER("Ошибка сервера", "Сервис временно недоступен. Попробуйте позже"),
    SECURE("Не удалось установить защищённое соединение", "Проверьте дату и время на устройстве"),
    NOT_FOUND("Ничего не найдено", "Возможно, материал был удалён"),
    UNKNOWN("Что-то пошло не так", "Попробуйте ещё раз");

    companion object {
        /** Первая узнаваемая причина в цепочке cause решает; null и всё прочее — UNKNOWN. */
        fun from(t: Throwable?): AppError {
            // The depth counter stops after 10 links, so a very long or looping cause chain cannot
            // keep the walk going.
            var e = t
            var depth = 0
            while (e != null && depth++ < 10) {
                // A 404 HttpException wrapped in another exception is found one link down and
                // gives NOT_FOUND; any other HTTP code gives SERVER.
                when (e) {
                    // SocketTimeoutException is an InterruptedIOException.
                    is InterruptedIOException -> return TIMEOUT
                    is SSLException, is CertificateException -> return SECURE
                    is UnknownHostException, is ConnectException, is NoRouteToHostException,
                    is SocketException -> return NO_INTERNET
                    is HttpException -> return if (e.code() == 404) NOT_FOUND else SERVER
                }
                e = e.cause
            }
            // An IOException that no link matched still counts as a lost connection; null and
            // anything else give UNKNOWN.
            return if (t is IOException) NO_INTERNET else UNKNOWN
        }
    }
}

/** Сбой сети (нет связи, таймаут, TLS), а не ответ сервера. */
fun Throwable.isNetworkError(): Boolean =
    AppError.from(this).let { it == AppError.NO_INTERNET || it == AppError.TIMEOUT || it == AppError.SECURE }
