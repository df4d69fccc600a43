/*
 * Launches the whole app through MainActivity in a phone-sized Robolectric window, against the
 * stub server, and drives it as a user would. The tests cover the exit prompt on Back, the
 * re-login prompt after the server ends the session, and each menu section. waitFor polls for a
 * text for up to 20 s, and every step waits for its screen's marker text before the next action.
 */
package com.dalvatec.app.ui.navigation

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dalvatec.app.MainActivity
import com.dalvatec.app.data.api.SessionCookieJar
import com.dalvatec.app.data.repository.AuthRepository
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as it starts: MainActivity with the navigator, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppNavigatorTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startShowsHomeAndBackAsksToExit() {
        waitFor("Экспедиция")
        // Back on the start screen brings up the exit dialog rather than closing the app.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Выйти из Syreno?")
        compose.onNodeWithText("Выйти").performClick()
        compose.waitForIdle()
        // Confirming the dialog finishes the activity.
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun anUnauthorizedAnswerAsksToLogInAgain() {
        waitFor("Экспедиция")
        val auth = AuthRepository(context)
        // The login goes through a separate AuthRepository, but it sets the session that the app's
        // own calls use.
        runBlocking { auth.login("demo", "demo123").getOrThrow() }
        // The session ends on the server, as after a long absence: the app's next call gets a 401.
        val api = "https://cinema-api.example/api_auth.php?action=logout".toHttpUrl()
        // The app's session cookies are copied out of SessionCookieJar into a header, so the
        // logout below ends that same session.
        val cookie = SessionCookieJar.loadForRequest(api).joinToString("; ") { "${it.name}=${it.value}" }
        // A plain OkHttpClient is used, without the app's cookie jar, so the app keeps sending the
        // session that has now ended. The POST carries an empty form body.
        OkHttpClient().newCall(Request.Builder().url(api).header("Cookie", cookie).post(FormBody.Builder().build()).build())
            .execute().close()
        // This call gets the 401 that must raise the prompt. Its result is ignored.
        runBlocking { auth.getFavorites() }
        waitFor("Нужно войти снова")
        compose.onNodeWithText("Войти").performClick()
        waitFor("Вход")
    }

    @Test
    fun eachMenuSectionOpensItsScreen() {
        waitFor("Экспедиция")
        // A prompt offering "Позже" is dismissed before the menu is used.
        waitFor("Позже")
        compose.onNodeWithText("Позже").performClick()
        val screens = listOf(
            AppSection.MOVIES to "Лисёнок и звёзды", AppSection.SERIES to "Город огней",
            AppSection.COLLECTIONS to "КОСМОС", AppSection.CATEGORIES to "Жанр",
            AppSection.SEARCH to "Введите название", AppSection.HISTORY to "Войдите, чтобы видеть историю",
            AppSection.FAVORITES to "Сохраняйте фильмы", AppSection.PROFILE to "После входа станут доступны",
        )
        // previous starts as the home screen's marker. After each switch, the prior marker must be
        // gone, which shows that the new section replaced the previous screen.
        var previous = "Популярное"
        for ((section, marker) in screens) {
            compose.onNodeWithContentDescription("Меню").performClick()
            compose.waitForIdle()
            // onFirst is used because a section's title can match more than one node.
            compose.onAllNodesWithText(section.title).onFirst().performClick()
            // Markers are matched as substrings because they are parts of longer texts.
            compose.waitUntil(20_000) { compose.onAllNodesWithText(marker, substring = true).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(section.name, compose.onAllNodesWithText(previous, substring = true).fetchSemanticsNodes().isEmpty())
            previous = marker
            // These sections have no menu: Back returns to one that has it.
            if (section in listOf(AppSection.SEARCH, AppSection.HISTORY, AppSection.FAVORITES, AppSection.PROFILE)) {
                compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                compose.waitForIdle()
            }
        }
    }
}
