package com.dalvatec.app.testutil

import com.dalvatec.app.data.api.ApiClient
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/**
 * An in-test stand-in for the app's hosts, for answers the stub server does not give (a 401 for any
 * action, a 503 for a crash report). While open it is the JVM's HTTPS proxy: the app's own OkHttp
 * client tunnels to it with CONNECT, and it serves TLS for the same host names with the stub's
 * certificate (trusted by the test JVM). Every request gets [status] and the body [answer] gives for
 * its URL (a failure JSON when it gives null); [requests] records "METHOD url".
 */
class FakeHost(@Volatile var status: Int, private val answer: (String) -> String? = { null }) : AutoCloseable {
    val requests = CopyOnWriteArrayList<String>()
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val ssl = sslContext()

    init {
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server.localPort.toString())
        ApiClient.okHttpClient.connectionPool.evictAll()
        thread(isDaemon = true, name = "fake-host") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { serve(s) }; runCatching { s.close() } }
            }
        }
    }

    private fun serve(raw: Socket) {
        val connect = readHead(BufferedInputStream(raw.getInputStream()))
        val host = connect.first().split(" ")[1].substringBefore(":")
        raw.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
        val tls = ssl.socketFactory.createSocket(raw, host, 443, true) as SSLSocket
        tls.useClientMode = false
        val input = BufferedInputStream(tls.inputStream)
        val head = readHead(input)
        val length = head.firstOrNull { it.startsWith("content-length:", true) }
            ?.substringAfter(":")?.trim()?.toInt() ?: 0
        input.readNBytes(length)
        val line = head.first().split(" ")
        requests.add("${line[0]} https://$host${line[1]}")
        val body = (answer("https://$host${line[1]}") ?: """{"success":false,"message":"fake $status"}""").toByteArray()
        tls.outputStream.apply {
            write(("HTTP/1.1 $status Fake\r\nContent-Type: application/json\r\nContent-Length: ${body.size}\r\n" +
                "Connection: close\r\n\r\n").toByteArray())
            write(body)
            flush()
        }
        tls.close()
    }

    private fun readHead(input: InputStream): List<String> {
        val lines = mutableListOf<String>()
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) break
            if (c == '\n'.code) {
                val l = sb.toString().trimEnd('\r'); sb.clear()
                if (l.isEmpty()) break
                lines.add(l)
            } else sb.append(c.toChar())
        }
        return lines
    }

    override fun close() {
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        server.close()
        ApiClient.okHttpClient.connectionPool.evictAll()
    }

    private companion object {
        /** The stub's state dir holds its certificate and key next to the trust store. */
        fun sslContext(): SSLContext {
            val dir = File(System.getProperty("javax.net.ssl.trustStore")).parentFile
            fun pem(name: String) = Base64.getMimeDecoder().decode(
                File(dir, name).readText().lines().filterNot { it.startsWith("-----") }.joinToString(""))
            val cert = CertificateFactory.getInstance("X.509").generateCertificate(pem("server.crt").inputStream())
            val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(pem("server.key")))
            val ks = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("k", key, CharArray(0), arrayOf(cert)) }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, CharArray(0)) }
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        }
    }
}
