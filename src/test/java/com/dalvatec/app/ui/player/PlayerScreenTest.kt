/*
 * Starts PlayerActivity through launchPlayer, as the app would, and checks playback, saving and
 * pushing progress, episode changes, remote keys, the pickers, watch-together rooms and the
 * preroll ad. Each test first registers a new user and turns the preroll off. Time moves only
 * through step, which idles the main looper, advances the compose clock and then sleeps briefly
 * for the network. until repeats step under a 30 s real-time limit, and play repeats it in 100 ms
 * steps. Local results are read from WatchHistoryRepository, and server results through ApiClient
 * and StubAdmin.
 */
package com.dalvatec.app.ui.player

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalvatec.app.ComponentActivityDeclared
import com.dalvatec.app.StubAdmin
import com.dalvatec.app.data.api.ApiClient
import com.dalvatec.app.data.model.PlaybackState
import com.dalvatec.app.data.repository.AppSettingsRepository
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.data.repository.MovieRepository
import com.dalvatec.app.data.repository.WatchHistoryRepository
import com.dalvatec.app.registerNewUser
import com.dalvatec.app.ui.navigation.launchPlayer
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * PlayerActivity started the way the app starts it (launchPlayer from details' Play or from the
 * Continue row), against the stub's 24 s HLS clip. ExoPlayer has no decoders here, so it runs on its
 * own clock: [step] moves Robolectric's clock (the player's) and the test's frame clock together.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PlayerScreenTest {
    // A standard dispatcher keeps effect coroutines on the main thread, as in the app.
    private val compose = createEmptyComposeRule(StandardTestDispatcher())
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComponentActivityDeclared()).around(compose)
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val history = WatchHistoryRepository(app)
    /**
     * The registered user's name, which is used to pick out the invite this user sends.
     */
    private lateinit var login: String

    @Before
    fun register() = runBlocking {
        val auth = AuthRepository(app)
        login = registerNewUser(auth, "pl").name
        // The preroll is off by default, and only the preroll test turns it on. The final Unit
        // gives the void return JUnit requires.
        preroll(false)
        Unit
    }

    private fun preroll(on: Boolean) =
        app.getSharedPreferences("preroll", Context.MODE_PRIVATE).edit().putBoolean("enabled", on).commit()

    /** Starts the player as the app does: launchPlayer from an activity, then the intent it sent. */
    private fun launch(start: suspend (Context) -> Unit): ActivityScenario<PlayerActivity> {
        // A bare host activity. launchPlayer starts its activity through this host, and
        // Robolectric records the intent instead of starting it.
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        runBlocking { start(host) }
        // nextStartedActivity is that recorded intent. Launching it through ActivityScenario gives
        // a PlayerActivity the test can drive.
        return ActivityScenario.launch(shadowOf(host).nextStartedActivity)
    }

    private fun fromDetails(movieId: Int, season: Int = 0, episode: Int = 0) = launch {
        // Films use the default season and episode 0. The movie is fetched from the repository
        // first, just as the details screen would have it.
        launchPlayer(it, MovieRepository().getMovie(movieId).getOrThrow(), season, episode)
    }

    /** [ms] of both clocks, then [realMs] of real time for the network. */
    private fun step(ms: Long = 100, realMs: Long = 15) {
        // idleFor advances the main looper's clock by ms and runs whatever falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.mainClock.advanceTimeBy(ms)
        // The sleep is real time, so network threads can answer between steps.
        Thread.sleep(realMs)
    }

    private fun until(what: String, realMs: Long = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            // On timeout, check throws with every text on screen, since the empty substring
            // matches every text node.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; shown: ${texts("")}" }
            step(realMs = realMs)
        }
    }

    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun texts(part: String) = compose.onAllNodesWithText(part, substring = true).fetchSemanticsNodes()
        .flatMap { it.config[SemanticsProperties.Text] }.map { it.text }

    private fun click(text: String) {
        // click is a touch gesture on the node's bounds. press invokes the OnClick action
        // directly, so it also reaches nodes outside the visible area.
        compose.onNodeWithText(text).performClick()
        step()
    }

    private fun press(text: String) {
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        step()
    }

    /** Plays [ms] of the player's clock. */
    private fun play(ms: Long) = repeat((ms / 100).toInt()) { step() }

    /** Back until the player finishes itself; then the activity goes away. */
    private fun leave(scenario: ActivityScenario<PlayerActivity>) {
        var finishing = false
        until("player finishing") {
            // Back is pressed repeatedly because earlier presses may only close the panel. The
            // loop stops once the activity reports it is finishing.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); finishing = it.isFinishing }
            finishing
        }
        scenario.close()
    }

    private fun serverProgress() = runBlocking { ApiClient.api.progressList() }

    @Test
    fun titlePlaysAndLeavingSavesAndPushesItsPosition() {
        val scenario = fromDetails(101)
        until("playback") { shown("Пауза") }
        play(8_000)
        leave(scenario)
        // The local saved state is read back by its collaps id, 5101.
        val saved = runBlocking { history.loadState(5101) }!!
        assertEquals(1 to 1, saved.season to saved.episode)
        // 8 s were played, and the 7 to 10 s range allows for start-up and the 100 ms step
        // granularity. 24 000 ms is the stub clip's length.
        assertTrue("position ${saved.positionMs}", saved.positionMs in 7_000L..10_000L)
        assertEquals(24_000L, saved.durationMs)
        // The push to the server happens asynchronously, and the server's position must equal the
        // locally saved one.
        until("push") { serverProgress().items.orEmpty().any { it.collapsId == 5101 && it.positionMs == saved.positionMs } }
    }

    @Test
    fun continueRowResumesTheSavedEpisodeAndPosition() {
        val state = PlaybackState(movieId = 201, collapsId = 5201, movieTitle = "Город огней", season = 1, episode = 3,
            positionMs = 12_000, durationMs = 24_000)
        runBlocking { history.saveState(state) }
        val scenario = launch { launchPlayer(it, state) }
        // Times read as "0:13 / 0:24". The string comparison works because every time under a
        // minute has the same m:ss width.
        until("resumed position") { texts("/ 0:24").any { it >= "0:12" } }
        assertTrue(shown("Сезон 1 · Серия 3"))
        scenario.close()
    }

    /** Season 1 of «Город огней» has 4 episodes: its last goes on to season 2 with auto-next. */
    private fun endLastEpisodeOfSeason(): ActivityScenario<PlayerActivity> {
        val scenario = fromDetails(201, season = 1, episode = 4)
        until("playback") { shown("Пауза") }
        // 26 s is more than the 24 s clip, so the episode reaches its end.
        play(26_000)
        until("watched mark") { runBlocking { history.watchedFlow(5201).first() }.contains(1 to 4) }
        // The server records a watched episode as [collaps id, season, episode].
        until("watched push") { serverProgress().watched.orEmpty().contains(listOf(5201, 1, 4)) }
        return scenario
    }

    @Test
    fun endedEpisodeGoesOnToTheNextWithAutoNext() {
        val scenario = endLastEpisodeOfSeason()
        until("next episode") { shown("Сезон 2 · Серия 1") }
        scenario.close()
    }

    @Test
    fun endedEpisodeStopsWithoutAutoNext() {
        // Auto-next is switched off before the player starts.
        runBlocking { AppSettingsRepository(app).setAutoNext(false) }
        val scenario = endLastEpisodeOfSeason()
        play(3_000)
        // Three seconds after the end, episode 4 is still shown along with the play button.
        assertTrue(shown("Сезон 1 · Серия 4"))
        assertTrue(shown("Смотреть"))
        scenario.close()
    }

    private fun key(k: Key) {
        compose.onRoot().performKeyInput { pressKey(k) }
        step()
    }

    /**
     * For example, "0:17 / 0:24" gives 0 × 60 + 17 = 17.
     */
    private fun seconds(time: String) = time.substringBefore(" /").split(":").let { it[0].toInt() * 60 + it[1].toInt() }

    @Test
    fun remoteKeysPauseAndSeekAndThePickerSwitchesEpisodes() {
        // With episode 1 marked watched, the picker must label it "Просмотрено".
        runBlocking { history.markWatched(5203, 1, 1) }
        val scenario = fromDetails(203, season = 1, episode = 2)
        until("playback") { shown("Пауза") }
        val back = { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; step() }
        back() // Back first hides the panel.
        key(Key.DirectionCenter) // The remote's centre pauses (the panel shows again).
        until("paused") { shown("Смотреть") }
        // single requires exactly one time label on screen.
        val paused = seconds(texts("/ 0:24").single())
        back()
        // Right on the hidden panel opens it and scrubs 10 s ahead; centre on the bar seeks there.
        key(Key.DirectionRight)
        // The scrub moves the shown time to 10 s ahead before any seek happens.
        assertEquals(paused + 10, seconds(texts("/ 0:24").single()))
        key(Key.DirectionCenter)
        play(1_000)
        // After the seek and a further second of clock, the time still reads paused + 10, so the
        // player stays paused at the target.
        assertEquals(paused + 10, seconds(texts("/ 0:24").single()))
        click("Серии")
        press("Сезон 1")
        compose.onNode(hasText("Серия 1") and hasText("Просмотрено")).assertExists()
        press("Серия 3")
        until("episode 3") { shown("Сезон 1 · Серия 3") }
        scenario.close()
    }

    @Test
    fun qualityAndAudioPickersListWhatTheStreamAndEpisodeOffer() {
        val scenario = fromDetails(104)
        until("playback") { shown("Пауза") }
        click("Пауза")
        click("Качество")
        until("quality picker") { shown("Качество видео") }
        assertTrue(shown("Авто (рекомендуемое)"))
        // Picks the one stream height offered, such as 720p. Other texts containing "p" are
        // filtered out by the regex.
        val height = texts("p").distinct().single { it.matches(Regex("\\d+p")) }
        compose.onNode(hasText(height)).performClick()
        click("Качество")
        until("quality picker") { shown("Качество видео") }
        // The chosen height is now marked "Сейчас", and Auto no longer is.
        compose.onNode(hasText(height) and hasText("Сейчас")).assertExists()
        compose.onNode(hasText("Авто (рекомендуемое)") and hasText("Сейчас")).assertDoesNotExist()
        // Back closes the quality picker before the audio picker is opened.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("Озвучка")
        until("audio picker") { shown("Доступно: 1") }
        assertTrue(shown("Оригинал"))
        scenario.close()
    }

    @Test
    fun roomIsCreatedAFriendInvitedAReactionShownAndTheRoomLeft() {
        val scenario = fromDetails(102)
        until("playback") { shown("Пауза") }
        click("Пауза")
        click("Смотреть вместе")
        press("Создать комнату")
        until("room") { shown("Пригласить по нику") }
        // The keyboard's lower rows lie below the dialog's visible part, so keys are pressed by their action.
        "friend".forEach { press(it.toString()) }
        press("OK")
        until("invite") { shown("Приглашение отправлено: friend") }
        // The friend's invite list is read through StubAdmin, and the one invite from this user is
        // picked out.
        val invite = StubAdmin.asUser("friend", "api_room.php?action=invites").getJSONObject("answer")
            .getJSONArray("invites").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .single { it.getString("from_name") == login }
        val roomId = invite.getInt("room_id").toString()
        // The friend accepts the invite and then sends a laugh reaction to the room.
        StubAdmin.asUser("friend", "api_room.php?action=respond", mapOf("invite_id" to invite.getString("id"), "accept" to "1"))
        StubAdmin.asUser("friend", "api_room.php?action=react", mapOf("room_id" to roomId, "kind" to "laugh"))
        press("Закрыть")
        assertTrue(!shown("Пригласить по нику"))
        // The reaction appears on screen with the friend's name.
        until("reaction") { shown("friend") }
        click("Смотреть вместе")
        press("Завершить для всех")
        // The stub's room state must mark this room as closed after "Завершить для всех".
        until("room closed") {
            val rooms = StubAdmin.call("state").getJSONArray("rooms")
            (0 until rooms.length()).map { rooms.getJSONObject(it) }.single { it.getInt("room_id").toString() == roomId }.getBoolean("closed")
        }
        scenario.close()
    }

    @Test
    fun prerollFiresEachBeaconOnceAndTheMovieFollows() {
        preroll(true)
        val events = listOf("impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "skip")
        // Reads the stub's counter for each event, in the order of events.
        fun beacons() = StubAdmin.call("beacons").getJSONObject("beacons").let { b -> events.map { b.optInt("1:$it") } }
        // Counts are taken before the launch, so beacons fired by earlier tests do not affect the
        // check.
        val before = beacons()
        val scenario = fromDetails(103)
        // The ad gives up when it has not started within 6 s of its clock, so the clocks go slowly here.
        until("ad", realMs = 150) { shown("Пропустить через", substring = true) }
        until("skip offered") { shown("Пропустить") }
        // The movie follows without a press on skip.
        until("movie") { shown("Сад камней") }
        play(3_000)
        // Every counter except skip must rise by exactly one. skip stays the same because the ad
        // was never skipped.
        until("beacons") { beacons() == before.mapIndexed { i, n -> if (events[i] == "skip") n else n + 1 } }
        scenario.close()
    }
}
