package com.dalvatec.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.captureToImage
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start here, where Robolectric is the Android host: DalvaTecApp and MainActivity run from
 * the manifest as on a phone, against the stub server (the pom points the hosts at it). It lets the
 * splash pass, waits for Home, and writes what the screen shows to target/start/screen.png and its
 * visible text to target/start/screen.txt. Run with `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.mainClock.advanceTimeBy(2_500)
        compose.waitUntil(20_000) {
            compose.onAllNodesWithText("Кино и сериалы").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("Новинки").fetchSemanticsNodes().isNotEmpty()
        }
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitForIdle()
        val out = File("target/start").apply { mkdirs() }
        val image = compose.onRoot().captureToImage().asAndroidBitmap()
        File(out, "screen.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "screen.txt").writeText(visibleText(compose).joinToString("\n") + "\n")
        println("Start: wrote ${out.absolutePath}/screen.png and screen.txt")
    }
}

/** The texts on screen, top to bottom, as a reader sees them. */
fun visibleText(compose: AndroidComposeTestRule<*, *>): List<String> {
    val texts = mutableListOf<Pair<Float, String>>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += node.boundsInRoot.top to it.text }
        node.children.forEach(::walk)
    }
    compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return texts.sortedBy { it.first }.map { it.second }.filter { it.isNotBlank() }
}
