/*
 * Types on SearchScreen's own on-screen keyboard on a wide 1280×720 dp screen. One query finds a
 * title, and clicking its card hands the title to onMovieClick. Then, after Back, more letters
 * give a query with no match.
 */
package com.dalvatec.app.ui.search

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalvatec.app.ComponentActivityDeclared
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** SearchScreen typed on its keyboard against the stub's catalogue. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w1280dp-h720dp")
class SearchScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComponentActivityDeclared()).around(compose)

    /**
     * hasText matches the whole text by default, so each letter finds its key; onLast picks the
     * last of several nodes with the same text.
     */
    private fun type(s: String) = s.forEach { compose.onAllNodes(hasText(it.toString()) and hasClickAction()).onLast().performClick() }
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun findsATitleAndSaysWhenNothingMatches() {
        var opened: String? = null
        compose.setContent { SearchScreen(onMovieClick = { opened = it.title }, onBack = {}) }
        type("орб")
        compose.onNodeWithText("OK").performClick()
        waitFor("Орбита")
        // The screen echoes the query in «» quotes.
        compose.onNodeWithText("«орб»").assertExists()
        compose.onNodeWithContentDescription("Орбита").performClick()
        assertEquals("Орбита", opened)
        compose.onNodeWithContentDescription("Назад").performClick()
        // The query survives returning from the result, so typing appends: "орб" plus "щщ" gives
        // "орбщщ", which is checked at the end.
        type("щщ")
        compose.onNodeWithText("OK").performClick()
        waitFor("Ничего не найдено")
        compose.onNodeWithText("«орбщщ»").assertExists()
    }
}
