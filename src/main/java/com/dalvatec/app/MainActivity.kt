/*
 * Hosts the whole TV app in one Compose activity. It sets up session cookies, starts a presence
 * ping loop tied to the resumed state, then builds a themed, scaled and inset-padded tree. The
 * dark setting from AppSettingsRepository picks the theme and the system bar icon colours. A timed
 * splash overlay covers AppNavigator and swallows keys meanwhile. The update check and the update,
 * feedback and room hosts are composed only after the splash ends.
 */
package com.dalvatec.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.tv.material3.Surface
import com.dalvatec.app.data.api.SessionCookieJar
import com.dalvatec.app.data.presence.Presence
import com.dalvatec.app.data.repository.AppSettingsRepository
import com.dalvatec.app.data.update.UpdateManager
import com.dalvatec.app.ui.feedback.FeedbackReplyHost
import com.dalvatec.app.ui.navigation.AppNavigator
import com.dalvatec.app.ui.room.RoomInviteHost
import com.dalvatec.app.ui.splash.SplashScreen
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.ui.theme.DalvaTecTheme
import com.dalvatec.app.ui.update.UpdateDialogHost
import com.dalvatec.app.util.TvLikeScale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the ping loop and before setContent, so the cookie jar is set up before
        // anything else in this activity starts.
        SessionCookieJar.init(this)
        // Presence ping on open and every 2 min while the activity is resumed
        // (repeatOnLifecycle cancels the loop when it leaves that state).
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) {
                    Presence.ping(this@MainActivity, Presence.Activity.Browse)
                    // Cancellation on leaving RESUMED lands at this suspension point. Each later
                    // resume restarts the block, so it pings at once again.
                    delay(120_000)
                }
            }
        }
        enableEdgeToEdge()

        val settingsRepo = AppSettingsRepository(this)
        setContent {
            // Until the flow first emits, settings is null and the app renders dark. A user who
            // chose light may therefore see dark frames first.
            val settings by settingsRepo.settingsFlow.collectAsState(initial = null)
            val dark = settings?.darkTheme ?: true
            DalvaTecTheme(darkTheme = dark) {
                TvLikeScale {
                    // Keep the system status / navigation bar icons readable when the
                    // app switches light ↔ dark.
                    SideEffect {
                        val controller = WindowInsetsControllerCompat(window, window.decorView)
                        // Light bar icons are for a dark background, so both flags are the inverse
                        // of dark. SideEffect reapplies them after each successful recomposition
                        // of this scope.
                        controller.isAppearanceLightStatusBars = !dark
                        controller.isAppearanceLightNavigationBars = !dark
                    }
                    // safeDrawing pads every side so content is never hidden behind a drawn bar.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(ink.bg)
                            .windowInsetsPadding(WindowInsets.safeDrawing),
                    ) {
                        Surface(
                            modifier = Modifier.fillMaxSize(),
                            shape = RectangleShape,
                        ) {
                            // Gates both key handling and the post-splash hosts. Nothing ever sets
                            // it back to true.
                            var isLoading by remember { mutableStateOf(true) }
                            // Splash progress, stepped up while the splash is shown.
                            var loadProgress by remember { mutableFloatStateOf(0f) }

                            // Keyed on Unit, so the sequence runs once per composition of this
                            // content. A recreated activity replays the splash.
                            LaunchedEffect(Unit) {
                                val loadStart = System.currentTimeMillis()
                                loadProgress = 0.15f
                                delay(150)
                                loadProgress = 0.35f
                                delay(150)
                                loadProgress = 0.6f
                                delay(150)
                                loadProgress = 0.85f
                                delay(150)
                                // The splash stays up for at least 1.5 s.
                                val elapsed = System.currentTimeMillis() - loadStart
                                // The four steps take at least 600 ms. If elapsed is 600, this
                                // waits 900 ms more, then 300 ms at full progress, so isLoading
                                // clears about 1.8 s after start.
                                if (elapsed < 1500) delay(1500 - elapsed)
                                loadProgress = 1f
                                delay(300)
                                isLoading = false
                            }

                            // Returning true consumes the key before AppNavigator sees it. Every
                            // key is swallowed while loading, and all pass through once isLoading
                            // is false.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .onPreviewKeyEvent { isLoading },
                            ) {
                                // Composed beneath the splash from the first frame, so the
                                // navigator's first screen is already built when the overlay
                                // fades.
                                AppNavigator()

                                // Check for updates once loading is done.
                                if (!isLoading) {
                                    // Keyed on Unit inside this branch, so the check starts once,
                                    // when the branch first enters composition.
                                    LaunchedEffect(Unit) { UpdateManager.check(this@MainActivity) }
                                    UpdateDialogHost()
                                    FeedbackReplyHost()
                                    RoomInviteHost()
                                }

                                // Enter is None because the splash is visible from the first
                                // frame. Only the exit animates, a 400 ms fade during which keys
                                // already reach the navigator.
                                AnimatedVisibility(
                                    visible = isLoading,
                                    enter = EnterTransition.None,
                                    exit = fadeOut(tween(400)),
                                ) {
                                    // Reading loadProgress here makes each step of the effect
                                    // recompose the splash with the new value.
                                    SplashScreen(loadProgress)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
