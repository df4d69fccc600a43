package com.dalvatec.app.ui.comments

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.test.core.app.ApplicationProvider
import com.dalvatec.app.ComponentActivityDeclared
import com.dalvatec.app.StubAdmin
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.registerNewUser
import com.dalvatec.app.ui.movie.MovieDetailsScreen
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Comments under a stub title's details, as a newly registered user beside the stub's "friend". */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w480dp-h1600dp")
class CommentsSectionTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComponentActivityDeclared()).around(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val auth = AuthRepository(context)
    private var userId = 0

    @Before
    fun register() = runBlocking {
        userId = registerNewUser(auth, "cm").id
    }

    @After fun logout() = runBlocking { auth.logout(); Unit }

    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }

    /** Distinct letters, so no key label repeats the text typed so far. */
    private fun word() = "йцукенгшщзхфывапролджэячсмитьбю".toList().shuffled().take(6).joinToString("")

    /** Dialogs scroll; a control below their visible part is scrolled to before the click. */
    private fun clickInDialog(text: String) =
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performScrollTo().performClick()

    /** Opens the write or reply dialog with [button], types [text] on the app's keyboard and sends it. */
    private fun write(button: () -> Unit, text: String) {
        button()
        waitFor(hasText("Отправить"))
        text.forEach { clickInDialog(it.toString()) }
        clickInDialog("Отправить")
        waitFor(hasText("Отправить"), present = false)
        waitFor(hasText(text))
    }

    @Test
    fun aCommentIsAddedAnsweredDeletedAndAnotherReported() {
        val friends = word()
        StubAdmin.asUser("friend", "api_comments.php?action=add", mapOf("movie_id" to "108", "text" to friends))
        compose.setContent { MovieDetailsScreen(108, auth, onPlayClick = { _, _, _ -> }) }
        compose.waitUntil(10_000) {
            runCatching { compose.onAllNodes(hasScrollToKeyAction())[0].performScrollToKey("comments") }.isSuccess
        }
        waitFor(hasText(friends))

        // An empty comment is refused before anything is sent.
        compose.onNodeWithText("Написать").performScrollTo().performClick()
        clickInDialog("Отправить")
        compose.onNodeWithText("Напишите комментарий").assertExists()
        clickInDialog("Отмена")
        waitFor(isDialog(), present = false)

        val mine = word()
        write({ compose.onNodeWithText("Написать").performScrollTo().performClick() }, mine)
        // Newest first: mine is the first comment, so its Ответить is the first one.
        val answer = word()
        write({ compose.onAllNodesWithText("Ответить")[0].performScrollTo().performClick() }, answer)

        // Deleting my comment takes its reply with it.
        compose.onAllNodesWithText("Удалить")[0].performScrollTo().performClick()
        compose.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        waitFor(hasText(mine), present = false)
        compose.onNodeWithText(answer).assertDoesNotExist()

        // The friend's comment is reported with a reason, and the thanks notice shows.
        compose.onAllNodesWithText("Пожаловаться")[0].performScrollTo().performClick()
        compose.onNodeWithText("Спойлер").performClick()
        waitFor(hasText("Спасибо, жалоба отправлена — модератор посмотрит"))
        val reports = StubAdmin.call("state").getJSONArray("reports")
        assertTrue((0 until reports.length()).map { reports.getJSONObject(it) }.any {
            it.getInt("user_id") == userId && it.getString("reason") == "Спойлер"
        })
    }
}
