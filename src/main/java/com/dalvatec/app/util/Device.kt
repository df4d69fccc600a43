package com.dalvatec.app.util

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.dalvatec.app.ui.common.screenGutter

/** Телевизор или приставка (leanback / UI_MODE_TYPE_TELEVISION). */
fun isTv(context: Context): Boolean {
    val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    return uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
}

/** Телефон или планшет — всё, что не телевизор. */
@Composable
fun isPhone(): Boolean = !isTv(LocalContext.current)

/** Ширина экрана в dp текущей плотности (с учётом [TvLikeScale]). */
@Composable
fun screenWidthDp(): Dp {
    val cfg = LocalConfiguration.current
    val px = cfg.screenWidthDp * cfg.densityDpi / 160f
    return (px / LocalDensity.current.density).dp
}

/**
 * Число колонок сетки: сколько карточек шириной не меньше [minWidth] помещается между полями,
 * не больше [max]. [fixed] — число колонок на телевизоре.
 */
@Composable
fun gridColumns(minWidth: Dp, max: Int = Int.MAX_VALUE, fixed: Int? = null): Int {
    if (fixed != null && !isPhone()) return fixed
    val spacing = 16.dp
    val available = screenWidthDp() - screenGutter * 2
    return ((available + spacing) / (minWidth + spacing)).toInt().coerceIn(1, max.coerceAtLeast(1))
}

/** Ширина карточки в ряду: на телевизоре [base], на телефоне — так, чтобы было видно ~2.5 карточки. */
@Composable
fun rowCardWidth(base: Dp): Dp {
    if (!isPhone()) return base
    return ((screenWidthDp() - screenGutter) / 2.5f - 16.dp).coerceIn(100.dp, base * 1.35f)
}

/** Ширина карточки подборки в ряду. */
@Composable
fun rowCollectionWidth(): Dp {
    if (!isPhone()) return 300.dp
    return ((screenWidthDp() - screenGutter) / 1.4f - 16.dp).coerceIn(180.dp, 400.dp)
}

/**
 * На телевизоре приводит плотность к ширине 960dp, как у эталонного 1080p-экрана, чтобы вёрстка
 * выглядела одинаково на приставках с разной плотностью. На телефонах ничего не меняет.
 */
@Composable
fun TvLikeScale(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val cfg = LocalConfiguration.current
    if (!isTv(context) || cfg.screenWidthDp <= 0) {
        content()
        return
    }
    val widthPx = cfg.screenWidthDp * cfg.densityDpi / 160f
    val density = LocalDensity.current
    CompositionLocalProvider(
        LocalDensity provides Density(widthPx / 960f, density.fontScale),
        content = content,
    )
}

/** Полноэкранный режим (панели скрыты, показываются свайпом) — только на сенсорных не-ТВ. */
fun enterImmersiveIfTouch(activity: Activity) {
    if (isTv(activity) || !activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) return
    val window = activity.window
    WindowCompat.setDecorFitsSystemWindows(window, false)
    WindowCompat.getInsetsController(window, window.decorView).apply {
        hide(WindowInsetsCompat.Type.systemBars())
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
