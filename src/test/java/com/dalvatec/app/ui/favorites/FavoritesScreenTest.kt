/*
 * Tests the favourites screen for a user who is registered in @Before and given movies 103 and 104
 * on the stub. One test removes a favourite through a long-press and a confirmation, then checks
 * both the screen and the server's list. The other logs out while the screen is shown, bumps
 * reloadKey so it reloads, and expects the signed-out message. Every test ends with a logout so
 * the shared session does not carry over.
 */
package com.dalvatec.app.ui.favorites

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.dalvatec.app.ComponentActivityDeclared
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.registerNewUser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** FavoritesScreen for a newly registered user with two favourites on the stub. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w1280dp-h720dp")
class FavoritesScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComponentActivityDeclared()).around(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val auth = AuthRepository(context)

    @Before
    fun registerWithFavourites() = runBlocking {
        // getOrThrow makes setup fail at once if an add fails, rather than leaving a confusing
        // failure in the screen test.
        registerNewUser(auth, "fv")
        auth.addFavorite(103).getOrThrow()
        auth.addFavorite(104).getOrThrow()
    }

    @After fun logout() = runBlocking { auth.logout(); Unit }

    @Test
    fun aRemovedFavouriteDisappears() {
        compose.setContent { FavoritesScreen(authRepository = auth, onMovieClick = {}, onBack = {}) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Орбита").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Сад камней").assertExists()
        // A long-press on the poster, not a click, opens the removal confirmation.
        compose.onNodeWithContentDescription("Орбита").performTouchInput { longClick() }
        compose.onNodeWithText("Убрать из избранного?").assertExists()
        compose.onNodeWithText("Убрать").performClick()
        // Removal goes through the network, so the disappearance is polled rather than asserted at
        // once.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Орбита").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Сад камней").assertExists()
        // The server must now list only 103, read back through the repository.
        assertEquals(listOf(103), runBlocking { auth.getFavorites() }.getOrThrow())
    }

    @Test
    fun aLogoutClearsTheShownFavourites() {
        // Compose state, so incrementing it after the logout recomposes the screen with a new key
        // and makes it load again.
        var reloadKey by mutableIntStateOf(0)
        compose.setContent { FavoritesScreen(authRepository = auth, onMovieClick = {}, onBack = {}, reloadKey = reloadKey) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Орбита").fetchSemanticsNodes().isNotEmpty() }
        runBlocking { auth.logout() }
        reloadKey++
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Войдите, чтобы увидеть избранное").fetchSemanticsNodes().isNotEmpty() }
        // The old cards must be gone, not just covered by the signed-out message.
        compose.onNodeWithText("Орбита").assertDoesNotExist()
    }
}
