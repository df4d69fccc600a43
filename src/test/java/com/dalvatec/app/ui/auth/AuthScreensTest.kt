/*
 * Drives the login and registration screens by clicking keys on their own on-screen keyboard
 * against the stub server, and checks that each flow ends with the expected user signed in. Each
 * test sets the content, then alternates clicks, typing through type and waits through waitFor,
 * because server replies arrive asynchronously. The success callbacks set done, which tests poll
 * to detect completion, and auth.userFlow is read to check who is signed in. Registration logins
 * take a nanoTime suffix so each run asks for an unused name, and logout after each test leaves
 * the shared repository signed out.
 */
package com.dalvatec.app.ui.auth

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dalvatec.app.ComponentActivityDeclared
import com.dalvatec.app.StubAdmin
import com.dalvatec.app.data.repository.AuthRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** LoginScreen and RegisterScreen typed on their own keyboard against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class AuthScreensTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComponentActivityDeclared()).around(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val auth = AuthRepository(context)
    /**
     * Set only by the screens' success callbacks, so waiting on it proves the whole flow finished.
     */
    private var done = false

    @After fun logout() = runBlocking { auth.logout(); Unit }

    /** Clicks the keyboard's keys (the last clickable node with that text: the keyboard sits below the fields). */
    private fun type(s: String) = s.forEach { compose.onAllNodes(hasText(it.toString()) and hasClickAction()).onLast().performClick() }

    /**
     * Substring matching lets a longer message count, and the wait fails the test after 20
     * seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun logInOnTheKeyboard() {
        compose.setContent { LoginScreen(auth, onLoginSuccess = { done = true }, onSwitchToRegister = {}, onBack = {}) }
        compose.onNodeWithText("Войти").performClick()
        waitFor("Заполните все поля")
        type("demo")
        compose.onNodeWithText("Пароль").performClick()
        type("wrong1")
        compose.onNodeWithText("Войти").performClick()
        waitFor("Неверный логин или пароль")
        assertFalse(done)
        // Six deletes remove the six characters of "wrong1", leaving the password empty for the
        // right one.
        repeat(6) { compose.onNodeWithContentDescription("Удалить").performClick() }
        type("demo123")
        // This time the keyboard's OK key submits instead of the Войти button, and the test
        // expects it to log in too.
        compose.onNodeWithText("OK").performClick()
        compose.waitUntil(20_000) { done }
        assertEquals("demo", auth.userFlow.value?.name)
    }

    /**
     * Typing starts before any field is clicked, so the login goes into the field focused when the
     * screen opens; the final wait ensures the email-code option is shown before callers click it.
     */
    private fun fillForm(login: String) {
        compose.setContent { RegisterScreen(auth, onRegisterSuccess = { done = true }, onSwitchToLogin = {}, onBack = {}) }
        type(login)
        compose.onNodeWithText("Email").performClick()
        type("$login@mail.example")
        compose.onNodeWithText("Пароль", substring = true).performClick()
        type("secret1")
        waitFor("Код на email")
    }

    @Test
    fun registerByEmailCode() {
        // The last nine digits of nanoTime make the name fresh per run, e.g. "re" + "123456789".
        val login = "re" + System.nanoTime().toString().takeLast(9)
        fillForm(login)
        compose.onNodeWithText("Код на email").performClick()
        compose.onNodeWithText("Продолжить").performClick()
        waitFor("Мы отправили код")
        val code = StubAdmin.call("code?to=$login@mail.example").getString("code")
        // Shifting each digit by one, mod 10, gives a wrong code of the same length: "0479"
        // becomes "1580", with 9 wrapping to 0.
        type(code.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        compose.onNodeWithText("Подтвердить").performClick()
        waitFor("Неверный код")
        repeat(6) { compose.onNodeWithContentDescription("Удалить").performClick() }
        compose.onNodeWithText("Отправить ещё раз").performClick()
        waitFor("Новый код отправлен")
        // The code is read again after the resend, and that value is the one typed.
        val resent = StubAdmin.call("code?to=$login@mail.example").getString("code")
        type(resent)
        compose.onNodeWithText("Подтвердить").performClick()
        compose.waitUntil(20_000) { done }
        assertEquals(login, auth.userFlow.value?.name)
    }

    @Test
    fun registerThroughTheTelegramBot() {
        val login = "rt" + System.nanoTime().toString().takeLast(9)
        fillForm(login)
        compose.onNodeWithText("Продолжить").performClick()
        compose.waitUntil(20_000) {
            compose.onAllNodesWithContentDescription("QR-код", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        val pending = StubAdmin.call("state").getJSONArray("pending")
        val token = (0 until pending.length()).map { pending.getJSONObject(it) }.first { it.getString("login") == login }.getString("token")
        // Five seconds pass on the test clock before confirmation, and done must still be false.
        compose.mainClock.advanceTimeBy(5_000)
        assertFalse(done)
        StubAdmin.call("confirm", mapOf("token" to token))
        // Each poll moves the main clock 500 ms, so the screen's timed work keeps running until it
        // notices the confirmation.
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeBy(500); done }
        assertEquals(login, auth.userFlow.value?.name)
    }
}
