/*
 * Compose tests of SettingsScreen under Robolectric, each run as a newly registered user. The
 * tests cover logging out, deleting the account with a wrong and then the right password,
 * switching the theme, clearing watch history on both sides, sending feedback and reading the
 * reply, and the update check with its download and install hand-off. The helpers scroll to a node
 * before clicking it, and the waits poll either the screen or the server. After each test
 * UpdateManager is dismissed and the user logged out, so update state does not carry over to the
 * next test.
 */
package com.dalvatec.app.ui.settings

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.dalvatec.app.ComponentActivityDeclared
import com.dalvatec.app.StubAdmin
import com.dalvatec.app.data.api.ApiClient
import com.dalvatec.app.data.model.PlaybackState
import com.dalvatec.app.data.repository.AppSettingsRepository
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.data.repository.WatchHistoryRepository
import com.dalvatec.app.data.update.UpdateInfo
import com.dalvatec.app.data.update.UpdateManager
import com.dalvatec.app.data.update.UpdateState
import com.dalvatec.app.registerNewUser
import com.dalvatec.app.testutil.FakeHost
import com.dalvatec.app.ui.theme.DalvaTecColors
import com.dalvatec.app.ui.theme.DalvaTecTheme
import com.dalvatec.app.ui.theme.LightDalvaTecColors
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.ui.update.UpdateDialogHost
import com.dalvatec.app.util.installId
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** SettingsScreen as a fresh stub user: account, theme, history, feedback and the update check. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class SettingsScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComponentActivityDeclared()).around(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val auth = AuthRepository(context)

    /**
     * After registration auth.userFlow.value is non-null, which show() and the theme test rely on
     * through !!.
     */
    @Before fun login() { registerNewUser(auth, "st") }
    @After fun logout() = runBlocking { UpdateManager.dismiss(); auth.logout(); Unit }

    /**
     * The !! fails at once if no user is logged in.
     */
    private fun show() = compose.setContent { SettingsScreen(auth.userFlow.value!!, auth, onBack = {}) }
    /**
     * Scrolls the node into view first, so the click also reaches entries further down the screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Checks once and does not wait; waitFor wraps it in a 20 s poll.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(20_000) { has(text) }

    @Test
    fun logOut() {
        show()
        click("Выйти")
        // The logout finishes asynchronously, so the test waits for userFlow to become null.
        compose.waitUntil(20_000) { auth.userFlow.value == null }
    }

    @Test
    fun deleteAccountWithPassword() {
        val login = auth.userFlow.value!!.name
        show()
        click("Удалить аккаунт")
        click("Отмена")
        // The dialog must be gone before the next click, or that click could land on the old
        // dialog instead of a fresh one.
        compose.waitUntil(20_000) { !has("Удалить навсегда") }
        click("Удалить аккаунт")
        click("Удалить навсегда")
        waitFor("Введите пароль")
        fun type(s: String) = s.forEach { compose.onAllNodes(hasText(it.toString()) and hasClickAction()).onLast().performClick() }
        type("wrong1")
        click("Удалить навсегда")
        waitFor("Неверный пароль")
        // A wrong password leaves the account and the session in place.
        assertEquals(login, auth.userFlow.value?.name)
        // Six presses of "Удалить" erase the six characters of "wrong1" before the right password
        // is typed.
        repeat(6) { compose.onNodeWithContentDescription("Удалить").performClick() }
        // secret1 is the same password that the final login attempt uses.
        type("secret1")
        click("Удалить навсегда")
        compose.waitUntil(20_000) { auth.userFlow.value == null }
        // After deletion the server rejects those credentials, so the account is gone there as
        // well as on the device.
        runBlocking { assertEquals("Неверный логин или пароль", auth.login(login, "secret1").exceptionOrNull()?.message) }
    }

    @Test
    fun themeSwitchRecoloursTheApp() {
        var seen: DalvaTecColors? = null
        val settingsRepo = AppSettingsRepository(context)
        // MainActivity's wiring: the saved theme chooses the palette the whole app reads.
        compose.setContent {
            // The flow starts as null, and until it emits a value the theme falls back to dark.
            val settings by settingsRepo.settingsFlow.collectAsState(initial = null)
            DalvaTecTheme(darkTheme = settings?.darkTheme ?: true) {
                // ink is read inside DalvaTecTheme, so seen holds the palette that the theme
                // currently provides.
                seen = ink
                SettingsScreen(auth.userFlow.value!!, auth, onBack = {})
            }
        }
        click("Светлая")
        compose.waitUntil(20_000) { seen == LightDalvaTecColors }
        click("Тёмная")
        // The check is only that the palette has left the light one.
        compose.waitUntil(20_000) { seen != LightDalvaTecColors }
    }

    @Test
    fun clearHistoryOnTheDeviceAndTheServer() = runBlocking {
        val history = WatchHistoryRepository(context)
        // A position of 60 s into a film that lasts one hour.
        val state = PlaybackState(movieId = 103, collapsId = 5103, movieTitle = "Сад камней", positionMs = 60_000, durationMs = 3_600_000)
        history.saveState(state)
        // The server receives the same progress, with the state's own updated_at, plus one watched
        // entry.
        ApiClient.api.progressPush("""[{"collaps_id":5103,"movie_id":103,"position_ms":60000,"updated_at":${state.updatedAt}}]""", "[[5103,1,1]]")
        // Precondition: the server holds exactly one progress item before clearing.
        assertEquals(1, ApiClient.api.progressList().items?.size)
        show()
        click("Очистить историю")
        click("Подтвердить")
        waitFor("История очищена")
        // The local store is already empty once the confirmation text is shown.
        assertTrue(history.allStates().isEmpty())
        // Both the progress items and the watched list must end up empty on the server.
        compose.waitUntil(20_000) { runBlocking { ApiClient.api.progressList() }.let { it.items.isNullOrEmpty() && it.watched.isNullOrEmpty() } }
    }

    @Test
    fun sendFeedbackAndReadTheReplyInMyFeedback() {
        show()
        click("Сообщить о проблеме")
        compose.onNodeWithText("Ошибка в приложении").performClick()
        // The thank-you step closes itself after 2.5 s: the clock moves by frames while it is looked for.
        val send = compose.onNodeWithText("Отправить").performScrollTo()
        // With autoAdvance off, the 2.5 s close cannot pass unseen; each poll moves the clock by
        // only one frame.
        compose.mainClock.autoAdvance = false
        send.performClick()
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeByFrame(); has("Спасибо! Сообщение отправлено") }
        // The clock runs freely again, so the thank-you step closes itself.
        compose.mainClock.autoAdvance = true
        compose.waitUntil(20_000) { !has("Спасибо! Сообщение отправлено") }
        val items = StubAdmin.call("feedback").getJSONArray("items")
        // Finds this install's own message; single fails if there is none or more than one.
        val id = (0 until items.length()).map { items.getJSONObject(it) }
            .single { it.getString("client_id") == installId(context) }.getInt("id")
        StubAdmin.call("reply", mapOf("id" to "$id", "text" to "Исправили, спасибо"))
        click("Мои обращения")
        waitFor("Исправили, спасибо")
        // Once a reply exists, the list entry shows the category together with "Есть ответ".
        compose.onNodeWithText("Ошибка в приложении · Есть ответ").assertExists()
        // Reading the reply marks it as read on the server, so the test polls for reply_read.
        compose.waitUntil(20_000) {
            val all = StubAdmin.call("feedback").getJSONArray("items")
            (0 until all.length()).map { all.getJSONObject(it) }.single { it.getInt("id") == id }.getBoolean("reply_read")
        }
    }

    @Test
    fun manualUpdateCheckDownloadsAndHandsTheApkToTheInstaller() {
        // UpdateDialogHost is rendered beside the screen, so the check's result appears as a
        // dialog.
        compose.setContent {
            SettingsScreen(auth.userFlow.value!!, auth, onBack = {})
            UpdateDialogHost()
        }
        click("Проверить обновления")
        waitFor("Доступна новая версия 1.1.0")
        compose.onNodeWithText("Обновить").performClick()
        // Downloaded and verified; the dialog asks for the install permission and installs once it is granted.
        waitFor("Открыть настройки")
        // Grants the install permission, so the dialog goes on to the installer without a visit to
        // the settings.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val app = shadowOf(context as Application)
        compose.waitUntil(20_000) { app.peekNextStartedActivity() != null }
        // The started intent carries the APK MIME type.
        assertEquals("application/vnd.android.package-archive", app.nextStartedActivity.type)
        compose.waitUntil(20_000) { !has("Доступна новая версия") }
    }

    @Test
    fun aDownloadCancelledMidwayEndsQuietly() {
        // Holds the fake host's answer for the .apk until the test releases it.
        val released = CountDownLatch(1)
        FakeHost(200) { url -> if (url.endsWith(".apk")) { released.await(); "partial" } else null }.use { host ->
            // Started before the dialog is shown: the held answer keeps the state at Downloading.
            UpdateManager.startUpdate(context, UpdateInfo(versionCode = 28, versionName = "1.1.0", apk = "update/next.apk"))
            // Waits until the download has reached the host, so the state is still Downloading
            // when the dialog is shown.
            compose.waitUntil(20_000) { host.requests.isNotEmpty() }
            compose.setContent { UpdateDialogHost() }
            waitFor("Загрузка…")
            compose.onNodeWithText("Отмена").performClick()
            // Released only after the cancel, so the answer arrives at a download that has already
            // been cancelled.
            released.countDown()
            // The cancelled download returns once its answer arrives; it must not report a failure.
            Thread.sleep(2_000)
            assertEquals(UpdateState.Idle, UpdateManager.state.value)
        }
    }
}
