/*
 * Checks the collections grid and one collection's movie list against the stub's data on a wide
 * landscape screen. The first test clicks a card and checks the callback receives the collection's
 * name. The second compares the horizontal positions of titles to prove the order, by rating first
 * and then by name after switching the sort. shown and left read the semantics tree as composed at
 * that moment.
 */
package com.dalvatec.app.ui.collections

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dalvatec.app.ComponentActivityDeclared
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The collections grid and one collection's movies, against the stub's collections. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w1280dp-h720dp")
class CollectionsTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComponentActivityDeclared()).around(compose)

    /**
     * True when any node has exactly this text; it never throws.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Left edge in root coordinates; throws unless exactly one node has this text.
     */
    private fun left(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.left

    @Test
    fun theGridShowsTheCollectionsAndOpensOne() {
        var opened: String? = null
        compose.setContent { CollectionsScreen(onCollectionClick = { opened = it.name }) }
        compose.waitUntil(10_000) { shown("КОСМОС") }
        assertTrue(shown("Для всей семьи"))
        compose.onNodeWithText("КОСМОС").performClick()
        // The card shows the label in capitals, yet the callback gets the name as "Космос".
        assertEquals("Космос", opened)
    }

    @Test
    fun aCollectionShowsItsMoviesSorted() {
        var opened: Int? = null
        compose.setContent { CollectionDetailsScreen(collectionName = "Космос", onMovieClick = { opened = it }) }
        compose.waitUntil(10_000) { shown("Орбита") }
        // The text "/ 2" must appear, and "Сад камней" must be absent from this collection.
        assertTrue(shown("/ 2") && !shown("Сад камней"))
        assertTrue(left("Экспедиция") < left("Орбита")) // by rating
        compose.onNodeWithText("По названию").performClick()
        // The order is polled because it can change only after a later recomposition.
        compose.waitUntil(10_000) { shown("Орбита") && left("Орбита") < left("Экспедиция") }
        compose.onNodeWithContentDescription("Орбита").performClick()
        assertEquals(104, opened)
    }
}
