/*
 * Keeps OkHttp cookies in an in-memory map keyed by request host and rewrites the whole map to
 * SharedPreferences as one newline-separated string after every save. init must run before
 * saveFromResponse or clear, because the lateinit prefs field is read there; later init calls
 * return at once. Every public method is synchronized on the object, so the shared map is only
 * touched under that lock. Lookups use the exact request host, so cookies stored for one host are
 * never offered to another.
 */
package com.dalvatec.app.data.api

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * CookieJar с сохранением cookie на диск.
 */
object SessionCookieJar : CookieJar {

    private const val PREFS_NAME = "dalvatec_cookies"
    private const val KEY_COOKIES = "cookies"

    // host → список cookie
    private val memory: MutableMap<String, MutableList<Cookie>> = mutableMapOf()
    private lateinit var prefs: SharedPreferences
    private var initialized = false

    @Synchronized
    fun init(context: Context) {
        if (initialized) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadFromPrefs()
        initialized = true
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host
        // Cookies are replaced by name alone, ignoring path and domain. A cookie that arrives
        // already expired removes the stored one and is not re-added, so a server can delete a
        // cookie this way.
        val list = memory.getOrPut(host) { mutableListOf() }
        for (cookie in cookies) {
            // заменяем cookie с тем же именем
            list.removeAll { it.name == cookie.name }
            if (cookie.expiresAt > System.currentTimeMillis()) {
                list.add(cookie)
            }
        }
        saveToPrefs()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val host = url.host
        val list = memory[host] ?: return emptyList()
        // отбрасываем просроченные
        val now = System.currentTimeMillis()
        // Pruning changes only the in-memory list; prefs are not rewritten, so expired entries
        // stay on disk until the next save.
        list.removeAll { it.expiresAt < now }
        return list.filter { it.matches(url) }
    }

    @Synchronized
    fun clear() {
        memory.clear()
        prefs.edit().remove(KEY_COOKIES).apply()
    }

    @Synchronized
    fun hasSession(): Boolean {
        // Checks every host, so a session cookie stored under any host counts.
        return memory.values.flatten().any { it.name == "PHPSESSID" && it.expiresAt > System.currentTimeMillis() }
    }

    private fun saveToPrefs() {
        val sb = StringBuilder()
        for ((host, cookies) in memory) {
            for (c in cookies) {
                // формат: host|name|value|expiresAt|domain|path|secure|httpOnly
                sb.append(host).append('|')
                    .append(c.name).append('|')
                    .append(c.value).append('|')
                    .append(c.expiresAt).append('|')
                    .append(c.domain).append('|')
                    .append(c.path).append('|')
                    .append(if (c.secure) "1" else "0").append('|')
                    .append(if (c.httpOnly) "1" else "0").append('\n')
            }
        }
        prefs.edit().putString(KEY_COOKIES, sb.toString()).apply()
    }

    private fun loadFromPrefs() {
        memory.clear()
        val data = prefs.getString(KEY_COOKIES, null) ?: return
        // Each line is host|name|value|expiresAt|domain|path|secure|httpOnly, with secure and
        // httpOnly stored as "1" or "0".
        for (line in data.split('\n')) {
            if (line.isBlank()) continue
            val parts = line.split('|')
            // Only lines with exactly eight fields are restored; any other count is skipped.
            if (parts.size != 8) continue
            // A non-numeric expiry or a value the builder rejects throws here, which drops only
            // that line.
            try {
                val host = parts[0]
                val name = parts[1]
                val value = parts[2]
                val expiresAt = parts[3].toLong()
                val domain = parts[4]
                val path = parts[5]
                val secure = parts[6] == "1"
                val httpOnly = parts[7] == "1"
                val c = Cookie.Builder()
                    .name(name).value(value).expiresAt(expiresAt)
                    .domain(domain.removePrefix("."))
                    .path(path)
                    .apply { if (secure) secure() }
                    .apply { if (httpOnly) httpOnly() }
                    .build()
                val list = memory.getOrPut(host) { mutableListOf() }
                list.add(c)
            } catch (_: Exception) {
                // битая строка — пропускаем
            }
        }
    }
}
