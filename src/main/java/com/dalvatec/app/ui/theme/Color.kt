package com.dalvatec.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// ─── Palette ────────────────────────────────────────────────────────────────
val DalvaTecRed          = Color(0xFFE50914) // the one accent
val DalvaTecRedPressed   = Color(0xFFB0060F)
val DalvaTecBlack        = Color(0xFF0A0A0A) // page background
val DalvaTecSurface      = Color(0xFF141414) // cards, raised surfaces
val DalvaTecSurfaceVariant = Color(0xFF1A1A1A)
val DalvaTecOnSurface    = Color(0xFFFFFFFF)
/**
 * Alpha 0xB3 is 179/255, about 70% white, so secondary text dims over whatever sits beneath it.
 */
val DalvaTecOnSurfaceVariant = Color(0xB3FFFFFF)
val DalvaTecOutline      = Color(0xFF2A2A2A) // hairline dividers / spine

// ─── ink — the adaptive palette both themes flip between ────────────────────
//   dark  (default): near-black page, white reading.
//   light: light grey page, near-black reading.

val DarkDalvaTecColors = DalvaTecColors(
    isDark = true,
    bg = DalvaTecBlack,                                       // page
    bgDeep = Color(0xFF0F0F0F),                             // backdrop wash floor
    surface = DalvaTecSurface,                                // card face
    card = DalvaTecSurfaceVariant,                            // panel family
    raised = Color(0xFF2A2A2A),                             // elevated controls
    outline = Color(0xFF444444),                            // hairlines
    content = Color.White,                                  // primary text
    muted = Color(0x99FFFFFF),                              // secondary text
    focus = Color.White,                                    // focus ring
)

/**
 * Focus is red here because a white ring would barely show against the light grey page.
 */
val LightDalvaTecColors = DalvaTecColors(
    isDark = false,
    bg = Color(0xFFD5D6DB),                                 // light grey
    bgDeep = Color(0xFFDDDEE2),
    surface = Color(0xFFE1E2E6),
    card = Color(0xFFCDCED4),
    raised = Color(0xFFC1C2C9),
    outline = Color(0xFF9597A0),
    content = Color(0xFF1E1F24),
    muted = Color(0x991E1F24),
    focus = DalvaTecRed,                                      // red focus ring
)

/**
 * Falls back to the dark palette when read outside DalvaTecTheme. Being static, a new value
 * recomposes everything under the provider, not only the readers.
 */
val LocalDalvaTecColors = staticCompositionLocalOf { DarkDalvaTecColors }

/** The active adaptive palette — `ink.bg`, `ink.content`, `ink.surface`… */
val ink: DalvaTecColors
    @Composable
    @ReadOnlyComposable
    get() = LocalDalvaTecColors.current
