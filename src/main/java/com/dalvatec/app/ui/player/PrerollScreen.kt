/*
 * Plays a video preroll ad full-screen with ExoPlayer, sends tracking beacons and hands control
 * back through onDone when the ad ends, fails, never starts or is skipped. PrerollScreen builds
 * and prepares the player. A listener reports the impression and the start on the first ready
 * state. A polling loop updates position and duration every 250 ms and fires the quartile beacons.
 * A 6-second timer finishes the ad if playback never began. All paths share the fired set through
 * track, so each event name is reported once, and the finished flag through finish, so whichever
 * path arrives first wins. The overlay shows the remaining time, a click-through button for
 * external ads off TV, and a countdown that turns into a focused skip button.
 */
package com.dalvatec.app.ui.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import com.dalvatec.app.data.promo.Preroll
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.util.isTv
import kotlinx.coroutines.delay

@Composable
fun PrerollScreen(ad: Preroll.Ad, onDone: () -> Unit, onExit: () -> Unit) {
    val context = LocalContext.current
    // Latest onDone, read by the asynchronous player callbacks and effects.
    val currentOnDone by rememberUpdatedState(onDone)
    // Shared by finish and the exit branch of the back handler; once it is true, later finish
    // calls return without calling onDone.
    val finished = remember { mutableStateOf(false) }
    val started = remember { mutableStateOf(false) }
    val positionMs = remember { mutableLongStateOf(0L) }
    val durationMs = remember { mutableLongStateOf(0L) }
    // Names of the events already reported, remembered across recompositions so that the listener
    // and the polling loop cannot report the same beacon twice.
    val fired = remember { LinkedHashSet<String>() }

    // Created once for this composition and prepared at once with playWhenReady, so playback
    // starts as soon as media is buffered; the player is released in onDispose below.
    val player: ExoPlayer = remember {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(ad.mediaUrl))
            playWhenReady = true
            prepare()
        }
    }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            // The impression is confirmed once playback is ready, and only once.
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    // READY can come again after rebuffering, so the started flag keeps markShown
                    // and the impression beacons to a single call.
                    Player.STATE_READY -> if (!started.value) {
                        started.value = true
                        Preroll.markShown(context)
                        Preroll.fire(ad.impressions)
                        track(fired, ad, "start")
                    }
                    Player.STATE_ENDED -> {
                        // Tracked before finish so the complete beacon is sent before control
                        // leaves through onDone.
                        track(fired, ad, "complete")
                        finish(finished, fired, ad, currentOnDone, false)
                    }
                }
            }
            // Any playback failure finishes the preroll without a skip.
            override fun onPlayerError(error: PlaybackException) =
                finish(finished, fired, ad, currentOnDone, false)
        }
        player.addListener(listener)
        // Detaches the listener before releasing, which ties the player's lifetime to this
        // composition.
        onDispose { player.removeListener(listener); player.release() }
    }

    // Safety net: if playback hasn't started within 6 seconds, finish.
    LaunchedEffect(Unit) {
        delay(6_000)
        // Finishes as not skipped when no READY state arrived within 6000 ms.
        if (!started.value) finish(finished, fired, ad, currentOnDone, false)
    }

    // Track playback position for quartile beacons + the skip timer.
    LaunchedEffect(player) {
        while (true) {
            positionMs.longValue = player.currentPosition.coerceAtLeast(0L)
            val dur = player.duration
            // Player.duration is negative while it is still unknown, so quartiles wait until it is
            // known. With dur 20000 and position 10500, p is 0.525, so firstQuartile and midpoint
            // are attempted on every tick and track drops the repeats.
            if (dur > 0) {
                durationMs.longValue = dur
                val p = positionMs.longValue.toDouble() / dur
                if (p >= 0.25) track(fired, ad, "firstQuartile")
                if (p >= 0.5) track(fired, ad, "midpoint")
                if (p >= 0.75) track(fired, ad, "thirdQuartile")
            }
            // The loop runs until the effect is cancelled when the player key changes or the
            // screen leaves composition.
            delay(250)
        }
    }

    // A negative skipAfterMs means the ad can never be skipped. With skipAfterMs 5000 and position
    // 5200 after start, this is true. It is recomputed on each recomposition that positionMs
    // updates trigger.
    val skippable = ad.skipAfterMs >= 0 && started.value && positionMs.longValue >= ad.skipAfterMs
    // Back handling is disabled; when enabled it skips once allowed, otherwise exits.
    BackHandler(enabled = false) {
        // The exit branch sets finished directly and does not call onDone, so a later end, error
        // or timeout cannot call onDone as well.
        if (skippable) finish(finished, fired, ad, currentOnDone, skipped = true) else { finished.value = true; onExit() }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Remembered per player so AndroidView gets a stable factory, and the view is bound to the
        // same ExoPlayer.
        val playerFactory = remember(player) {
            { ctx: Context ->
                PlayerView(ctx).apply {
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    setShutterBackgroundColor(0xFF000000.toInt())
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    this.player = player
                }
            }
        }
        AndroidView(factory = playerFactory, modifier = Modifier.fillMaxSize())

        if (started.value) {
            // Remaining time in seconds, rounded up.
            val remain = (((durationMs.longValue - positionMs.longValue).coerceAtLeast(0L) + 999) / 1000)
            Text(
                text = (if (ad.external) "Реклама · " else "") + String.format("0:%02d", remain),
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(40.dp)
                    .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = Color.White, fontSize = 18.sp,
            )

            // Checked once; on TV the click-through button is not shown.
            val tv = remember { isTv(context) }
            Row(
                modifier = Modifier.align(Alignment.BottomEnd).padding(40.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (ad.external && ad.clickUrl != null && !tv) {
                    val openClick: () -> Unit = remember(context, ad) {
                        { runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad.clickUrl)))
                        } }
                    }
                    Button(
                        onClick = openClick,
                        colors = ButtonDefaults.colors(
                            containerColor = Color.Black.copy(alpha = 0.6f),
                            focusedContainerColor = Color.Black.copy(alpha = 0.8f),
                        ),
                    ) { Text("ПОДРОБНЕЕ") }
                    Spacer(Modifier.width(12.dp))
                }
                // A countdown label shows until skipAfterMs elapses, then the skip button.
                if (ad.skipAfterMs >= 0) {
                    // Seconds left until skipping, rounded up: skipAfterMs 5000 and position 1200
                    // give (3800 + 999) / 1000 = 4.
                    val countdown = (((ad.skipAfterMs - positionMs.longValue).coerceAtLeast(0L)) + 999) / 1000
                    // currentOnDone is read when the button is pressed, so the remembered lambda
                    // still calls the latest onDone.
                    val doSkip = remember(fired, ad) {
                        { finish(finished, fired, ad, currentOnDone, skipped = true) }
                    }
                    SkipButton(enabled = skippable, secondsLeft = countdown, onSkip = doSkip)
                }
            }
        }
    }
}

// Shows a non-focusable countdown label until skipping is enabled, then a focused skip button.
@Composable
private fun SkipButton(enabled: Boolean, secondsLeft: Long, onSkip: () -> Unit) {
    // The early return means the focus requester and its effect exist only once skipping is
    // enabled, so focus is requested when the button first appears.
    if (!enabled) {
        Text(
            text = "Пропустить через $secondsLeft",
            modifier = Modifier
                .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                .padding(horizontal = 18.dp, vertical = 12.dp),
            color = Color.White.copy(alpha = 0.85f), fontSize = 18.sp,
        )
        return
    }

    // Request focus on the skip button once it appears.
    val focus = remember { FocusRequester() }
    // runCatching keeps a failed requestFocus, for example before the requester is attached, from
    // crashing the screen.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Button(
        onClick = onSkip,
        modifier = Modifier.height(48.dp).focusRequester(focus),
        colors = ButtonDefaults.colors(
            containerColor = Color.Black.copy(alpha = 0.7f),
            contentColor = Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
    ) { Text("Пропустить") }
}

/**
 * Set.add returns false for a name already present, so each event is fired at most once; the
 * beacon is looked up by event name in ad.tracking.
 */
private fun track(fired: MutableSet<String>, ad: Preroll.Ad, event: String) {
    if (fired.add(event)) Preroll.fire(ad.tracking[event])
}

private fun finish(
    finished: MutableState<Boolean>,
    fired: MutableSet<String>,
    ad: Preroll.Ad,
    onDone: () -> Unit,
    skipped: Boolean,
) {
    if (finished.value) return          // guarantee onDone runs at most once
    finished.value = true
    // Only the skip path reports a skip beacon, and track keeps it to a single report.
    if (skipped) track(fired, ad, "skip")
    onDone()
}
