/*
 * Tests session persistence and 401 handling for AuthRepository and SessionCookieJar. Each test
 * starts from a fresh login as demo with the jar reloaded from prefs. The first test needs the
 * restored cookie to keep working after a reload. The second test sends calls to FakeHost
 * answering 401 and checks which of them may end the session.
 */
package com.dalvatec.app.data.api

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.testutil.FakeHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Session rules against the stub (user demo) and, for a 401 on any action, [FakeHost]. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class SessionTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var auth: AuthRepository

    /** What a new process does: the jar forgets its memory and reads its prefs again. */
    private fun restartCookieJar() {
        // Reflection clears the jar's static memory map and its initialized flag, so init reads
        // the stored cookies again; renaming either field breaks this helper.
        val jar = SessionCookieJar::class.java
        (jar.getDeclaredField("memory").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        jar.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        SessionCookieJar.init(context)
    }

    @Before
    fun login() = runBlocking {
        restartCookieJar()
        auth = AuthRepository(context)
        // sessionExpired is shared static state, reset here and after each test so one test's 401
        // does not leak into the next.
        AuthRepository.sessionExpired.value = false
        assertEquals("demo", auth.login("demo", "demo123").getOrThrow().name)
    }

    @After
    fun logout() = runBlocking { auth.logout(); AuthRepository.sessionExpired.value = false }

    @Test
    fun sessionCookieSurvivesARestart() = runBlocking {
        restartCookieJar()
        assertTrue(SessionCookieJar.hasSession())
        // The server still knows the restored cookie.
        assertTrue(auth.getFavorites().isSuccess)
    }

    @Test
    fun a401ClearsTheSessionExceptForPasswordActions() = runBlocking {
        FakeHost(401).use { host ->
            assertTrue(auth.login("demo", "wrong").isFailure)
            // The wrong login and deleteAccount both get 401, yet user, flag and cookie stay as
            // they were.
            assertTrue(auth.deleteAccount("wrong").isFailure)
            assertNotNull(auth.userFlow.value)
            assertFalse(AuthRepository.sessionExpired.value)
            assertTrue(SessionCookieJar.hasSession())

            assertTrue(auth.getFavorites().isFailure)
            // Three requests show that all three calls reached FakeHost and not the stub.
            assertEquals(3, host.requests.size)
        }
        // After FakeHost is closed, the test checks what the getFavorites 401 did: user cleared,
        // flag raised, cookie gone and auth prefs emptied.
        assertNull(auth.userFlow.value)
        assertTrue(AuthRepository.sessionExpired.value)
        assertFalse(SessionCookieJar.hasSession())
        assertTrue(context.getSharedPreferences("dalvatec_auth", Context.MODE_PRIVATE).all.isEmpty())
    }
}
