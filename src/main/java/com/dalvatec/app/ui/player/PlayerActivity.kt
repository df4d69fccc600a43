/*
 * Reads a JSON list of seasons and playback options from the launching intent and closes at once
 * when the list is missing or empty. A Compose state machine then shows a black placeholder, a
 * preroll ad screen or the player screen. The stage starts at CHECK only when no room id is set
 * and Preroll.isDue returns true. A launched effect checks the saved watch state to decide whether
 * to load an ad. The activity finishes itself when stopped, except during a configuration change.
 */
package com.dalvatec.app.ui.player

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.tv.material3.Surface
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalvatec.app.data.model.Season
import com.dalvatec.app.data.promo.Preroll
import com.dalvatec.app.data.repository.WatchHistoryRepository
import com.dalvatec.app.ui.theme.DalvaTecTheme
import com.dalvatec.app.util.TvLikeScale
import com.dalvatec.app.util.enterImmersiveIfTouch

class PlayerActivity : ComponentActivity() {
    /**
     * The stage moves from CHECK to AD or MOVIE, and from AD to MOVIE. CHECK only lasts while the
     * effect below decides.
     */
    private enum class Stage { CHECK, AD, MOVIE }

    companion object {
        const val EXTRA_SEASONS_JSON = "seasons_json"
        const val EXTRA_START_SEASON = "start_season"
        const val EXTRA_START_EPISODE = "start_episode"
        const val EXTRA_EXPLICIT_EPISODE = "explicit_episode"
        const val EXTRA_COLLAPS_ID = "collaps_id"
        const val EXTRA_MOVIE_TITLE = "movie_title"
        const val EXTRA_MOVIE_POSTER = "movie_poster"
        const val EXTRA_MOVIE_ID = "movie_id"
        const val EXTRA_ROOM_ID = "room_id"
        const val EXTRA_ROOM_HOST = "room_host"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Скрываем панели ТОЛЬКО для touch-устройств (TV/приставка не трогаем)
        enterImmersiveIfTouch(this)

        val seasonsJson    = intent.getStringExtra(EXTRA_SEASONS_JSON)
        // Season and episode default to 1 when absent. The numeric ids default to 0, and a roomId
        // of 0 is treated below as "not in a shared room".
        val startSeason    = intent.getIntExtra(EXTRA_START_SEASON, 1)
        val startEpisode   = intent.getIntExtra(EXTRA_START_EPISODE, 1)
        // Точка входа — конкретная серия (а не «возобновить сериал»).
        val explicitEpisode = intent.getBooleanExtra(EXTRA_EXPLICIT_EPISODE, false)
        val collapsId      = intent.getIntExtra(EXTRA_COLLAPS_ID, 0)
        val movieTitle     = intent.getStringExtra(EXTRA_MOVIE_TITLE) ?: ""
        val moviePoster    = intent.getStringExtra(EXTRA_MOVIE_POSTER) ?: ""
        val movieId        = intent.getIntExtra(EXTRA_MOVIE_ID, 0)
        val roomId         = intent.getIntExtra(EXTRA_ROOM_ID, 0)
        val roomHost       = intent.getBooleanExtra(EXTRA_ROOM_HOST, false)

        // A null or empty extra ends the activity before any content is set.
        if (seasonsJson.isNullOrEmpty()) { finish(); return }
        val seasons = Gson().fromJson<List<Season>>(
            seasonsJson, object : TypeToken<List<Season>>() {}.type,
        )
        // An empty decoded list is rejected the same way, so PlayerScreen always receives at least
        // one season.
        if (seasons.isEmpty()) { finish(); return }

        // Реклама (preroll) проигрывается при запуске фильма/серии из приложения.
        // Совместный просмотр (комната) — без рекламы.
        val willPreroll = roomId == 0 && Preroll.isDue(this)
        // willPreroll is computed on the line above, before this refresh call, so the refresh
        // cannot change this launch's isDue check.
        Preroll.refreshConfig(this) // обновить конфигурацию рекламы

        setContent {
            DalvaTecTheme {
                TvLikeScale {
                Surface(modifier = Modifier.fillMaxSize(), shape = RectangleShape) {
                    // CHECK → если фильм уже начат (есть сохранённая позиция), пропускаем preroll
                    var stage by remember { mutableStateOf(if (willPreroll) Stage.CHECK else Stage.MOVIE) }
                    var ad by remember { mutableStateOf<Preroll.Ad?>(null) }

                    LaunchedEffect(Unit) {
                        // With key Unit the effect starts once when this content enters
                        // composition. When the stage began as MOVIE, it returns without reading
                        // history or loading an ad.
                        if (stage != Stage.CHECK) return@LaunchedEffect
                        val saved = WatchHistoryRepository(this@PlayerActivity).loadState(collapsId)
                        // Resuming means a saved position over 60,000 ms. On an explicit episode
                        // entry, the saved season and episode must also match. Example: saved S2E3
                        // at 90,000 ms with an explicit start at S2E4 gives not resuming, so an ad
                        // is loaded. Without the explicit flag it gives resuming, so no ad.
                        val resuming = saved != null &&
                            (!explicitEpisode || (saved.season == startSeason && saved.episode == startEpisode)) &&
                            saved.positionMs > 60_000L
                        val loaded = if (resuming) null else Preroll.load(this@PlayerActivity)
                        ad = loaded
                        // ad is assigned before stage, so the AD branch's ad!! reads a non-null
                        // value. A null result from Preroll.load goes straight to MOVIE.
                        stage = if (ad != null) Stage.AD else Stage.MOVIE
                    }
                    when (stage) {
                        // A plain black screen avoids flashing the player while the check runs.
                        Stage.CHECK -> Box(Modifier.fillMaxSize().background(Color.Black))
                        Stage.AD -> com.dalvatec.app.ui.player.PrerollScreen(
                            ad = ad!!,
                            onDone = { stage = Stage.MOVIE },
                            onExit = { finish() },
                        )
                        // All intent values are passed through unchanged, and room_host becomes
                        // isHost.
                        Stage.MOVIE -> com.dalvatec.app.ui.player.PlayerScreen(
                            seasons            = seasons,
                            startSeason        = startSeason,
                            startEpisode       = startEpisode,
                            explicitEpisodeEntry = explicitEpisode,
                            collapsId          = collapsId,
                            movieTitle         = movieTitle,
                            moviePoster        = moviePoster,
                            movieId            = movieId,
                            roomId             = roomId,
                            isHost             = roomHost,
                            onExit             = { finish() },
                        )
                    }
                }
                }
            }
        }
    }

    // Уходим из плеера сразу (Home/recents/свернул) → закрываем Activity целиком.
    // isChangingConfigurations — не закрываем при смене конфигурации (напр. поворот).
    override fun onStop() {
        super.onStop()
        // isFinishing prevents a second finish call when the activity is already closing, for
        // example after onExit.
        if (!isChangingConfigurations && !isFinishing) finish()
    }
}
