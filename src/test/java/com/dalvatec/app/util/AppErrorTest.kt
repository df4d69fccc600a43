/*
 * Unit tests for AppError.from, which maps a throwable to an AppError entry, and for
 * isNetworkError. SocketTimeoutException and SSLHandshakeException are both IOException
 * subclasses, yet they expect their own entries rather than NO_INTERNET like a plain IOException.
 */
package com.dalvatec.app.util

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class AppErrorTest {
    /**
     * An HttpException with the given status code and an empty body.
     */
    private fun http(code: Int) = HttpException(Response.error<Any>(code, "".toResponseBody(null)))

    @Test
    fun eachKindOfFailureMapsToItsEntry() {
        assertEquals(AppError.NO_INTERNET, AppError.from(UnknownHostException("cinema-api.example")))
        assertEquals(AppError.NO_INTERNET, AppError.from(ConnectException("refused")))
        assertEquals(AppError.NO_INTERNET, AppError.from(IOException("unexpected end of stream")))
        assertEquals(AppError.TIMEOUT, AppError.from(SocketTimeoutException("timeout")))
        assertEquals(AppError.SECURE, AppError.from(SSLHandshakeException("bad cert")))
        assertEquals(AppError.NOT_FOUND, AppError.from(http(404)))
        assertEquals(AppError.SERVER, AppError.from(http(500)))
        // 403 maps to SERVER, as 500 does; of the codes tested, only 404 gives NOT_FOUND.
        assertEquals(AppError.SERVER, AppError.from(http(403)))
        assertEquals(AppError.UNKNOWN, AppError.from(IllegalStateException("parse")))
        // A null throwable maps to UNKNOWN.
        assertEquals(AppError.UNKNOWN, AppError.from(null))
        // A wrapped cause still counts.
        assertEquals(AppError.TIMEOUT, AppError.from(RuntimeException(SocketTimeoutException())))
    }

    @Test
    fun onlyConnectionFailuresAreNetworkErrors() {
        assertTrue(UnknownHostException().isNetworkError())
        assertTrue(SocketTimeoutException().isNetworkError())
        // HTTP failures and plain exceptions are not network errors, even though AppError.from
        // still gives them entries.
        assertFalse(http(500).isNetworkError())
        assertFalse(Exception("Неверный логин или пароль").isNetworkError())
    }
}
