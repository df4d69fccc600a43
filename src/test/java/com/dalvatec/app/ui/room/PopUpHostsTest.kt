/*
 * Compose tests for the app-wide pop-up hosts, run under Robolectric. Each test first seeds the
 * stub server, either through StubAdmin acting as the account "friend" or through the app's own
 * repositories as the freshly registered user. It then renders a single host, waits for its text
 * and presses its button. Finally it checks the result: the intent the activity started, the
 * callback's argument, or the server state, which the test polls until it changes. A new user is
 * registered before each test and logged out after it.
 */
package com.dalvatec.app.ui.room

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dalvatec.app.ComponentActivityDeclared
import com.dalvatec.app.StubAdmin
import com.dalvatec.app.data.comments.CommentsRepository
import com.dalvatec.app.data.feedback.FeedbackCategory
import com.dalvatec.app.data.feedback.FeedbackContext
import com.dalvatec.app.data.feedback.FeedbackRepository
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.data.update.UpdateManager
import com.dalvatec.app.registerNewUser
import com.dalvatec.app.ui.comments.CommentRepliesHost
import com.dalvatec.app.ui.feedback.FeedbackReplyHost
import com.dalvatec.app.ui.player.PlayerActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The global pop-ups show what the stub holds for a fresh user and do what their buttons say. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class PopUpHostsTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * RuleChain applies ComponentActivityDeclared as the outer rule, so it is in place before the
     * compose rule launches its activity and is removed only after it.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComponentActivityDeclared()).around(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val auth = AuthRepository(context)
    private lateinit var login: String

    /**
     * UpdateManager is called on the type, so its state is shared across tests and is dismissed
     * first; login keeps the generated name so that friend can invite exactly this user.
     */
    @Before fun login() { UpdateManager.dismiss(); login = registerNewUser(auth, "pu").name }
    /**
     * runBlocking yields its block's last value, so the trailing Unit keeps this method's return
     * type Unit, as JUnit requires.
     */
    @After fun logout() = runBlocking { auth.logout(); Unit }

    /**
     * Substring matching lets a line such as "friend зовёт смотреть вместе" match inside longer
     * text; the 20 s limit covers the round trip to the stub server.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun acceptedRoomInviteOpensThePlayerInTheRoom() {
        // friend opens a room for collaps 5102, episode 1 of season 1; the room number is read
        // from answer.room.room_id.
        val room = StubAdmin.asUser("friend", "api_room.php?action=create", mapOf("collaps_id" to "5102",
            "movie_id" to "102", "title" to "Последний рейс", "season" to "1", "episode" to "1"))
            .getJSONObject("answer").getJSONObject("room").getInt("room_id")
        StubAdmin.asUser("friend", "api_room.php?action=invite", mapOf("room_id" to "$room", "username" to login))
        compose.setContent { RoomInviteHost() }
        waitFor("friend зовёт смотреть вместе")
        compose.onNodeWithText("Последний рейс").assertExists()
        compose.onNodeWithText("Присоединиться").performClick()
        // The shadow records the activities the app starts instead of running them; peek leaves
        // the intent in the queue and next removes it.
        val started = shadowOf(compose.activity)
        compose.waitUntil(20_000) { started.peekNextStartedActivity() != null }
        val intent = started.nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component?.className)
        // The defaults are chosen to fail: a missing room extra reads 0, and a missing host flag
        // reads true, which assertFalse rejects.
        assertEquals(room, intent.getIntExtra(PlayerActivity.EXTRA_ROOM_ID, 0))
        assertEquals(5102, intent.getIntExtra(PlayerActivity.EXTRA_COLLAPS_ID, 0))
        assertFalse(intent.getBooleanExtra(PlayerActivity.EXTRA_ROOM_HOST, true))
        assertTrue(intent.getStringExtra(PlayerActivity.EXTRA_SEASONS_JSON).orEmpty().contains("episodes"))
    }

    @Test
    fun feedbackReplyPopUpMarksTheReplyRead() = runBlocking {
        FeedbackRepository(context).send(FeedbackCategory.LOGIN, "Не входит", FeedbackContext()).getOrThrow()
        // single() fails the test unless the list holds exactly one item.
        val id = FeedbackRepository(context).list().getOrThrow().single().id
        StubAdmin.call("reply", mapOf("id" to "$id", "text" to "Попробуйте ещё раз"))
        compose.setContent { FeedbackReplyHost() }
        waitFor("Попробуйте ещё раз")
        compose.onNodeWithText("Понятно").performClick()
        // The condition is not a suspend block, so each poll runs the repository call in
        // runBlocking until the server reports the reply as read.
        compose.waitUntil(20_000) { runBlocking { FeedbackRepository(context).list().getOrThrow().single().replyRead } }
    }

    @Test
    fun commentReplyPopUpOpensTheMovie() = runBlocking {
        val mine = CommentsRepository().add(104, "Хороший фильм").getOrThrow()
        // The parent_id ties friend's reply to the comment that was just added.
        StubAdmin.asUser("friend", "api_comments.php?action=add", mapOf("movie_id" to "104", "text" to "Согласен", "parent_id" to "${mine.id}"))
        var opened = 0
        compose.setContent { CommentRepliesHost { opened = it } }
        waitFor("Ответ на ваш комментарий · friend")
        compose.onNodeWithText("Открыть фильм").performClick()
        // The callback receives the movie id of the replied comment, 104 here.
        assertEquals(104, opened)
        compose.waitUntil(20_000) { runBlocking { CommentsRepository().replies().getOrThrow().isEmpty() } }
    }
}
