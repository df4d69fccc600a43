package com.dalvatec.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme
import androidx.tv.material3.lightColorScheme

/**
 * DalvaTec's theme wears two hats at once:
 *  - [ink] (the LOCAL palette) flips between the dark and light looks —
 *    composables draw their colours from it, so flipping [darkTheme]
 *    re-themes the app;
 *  - the Material ColorScheme keeps wrapped components on the red accent,
 *    with background, surface and text colours taken from the active ink.
 *
 * Typography: default font, positive letter-spacing on body text.
 */
@Composable
fun DalvaTecTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The dark palette, or the light one when darkTheme is false.
    val activeInk = if (darkTheme) DarkDalvaTecColors else LightDalvaTecColors

    // Both schemes keep a red primary with white onPrimary. Only secondary differs, since the
    // translucent white secondary would vanish on the light page.
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = DalvaTecRed,
            onPrimary = DalvaTecOnSurface,
            secondary = DalvaTecOnSurfaceVariant,
            onSecondary = DalvaTecOnSurface,
            background = activeInk.bg,
            onBackground = activeInk.content,
            surface = activeInk.surface,
            onSurface = activeInk.content,
        )
    } else {
        lightColorScheme(
            primary = DalvaTecRed,
            onPrimary = DalvaTecOnSurface,
            secondary = activeInk.outline,
            onSecondary = activeInk.content,
            background = activeInk.bg,
            onBackground = activeInk.content,
            surface = activeInk.surface,
            onSurface = activeInk.content,
        )
    }

    // The ink provider wraps MaterialTheme so content reads both. Because the local is static,
    // flipping darkTheme recomposes the whole subtree.
    CompositionLocalProvider(LocalDalvaTecColors provides activeInk) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content,
        )
    }
}
