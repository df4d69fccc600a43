package com.dalvatec.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The adaptive "ink" palette — how the dark-by-default and light
 * presentations flip. The active instance is provided at the theme root and
 * read through [ink].
 */
data class DalvaTecColors(
    /** True for the dark (default) palette. */
    val isDark: Boolean,
    /** Page background. */
    val bg: Color,
    /** Floor of the atmospheric backdrop wash. */
    val bgDeep: Color,
    /** Card / cover placeholder face. */
    val surface: Color,
    /** Raised surface — panels, drawers, focused card washes. */
    val card: Color,
    /** Elevated interactive control fill. */
    val raised: Color,
    /** Hairline divider / spine rule. */
    val outline: Color,
    /** Primary text + icons. */
    val content: Color,
    /** Secondary, dimmed text. */
    val muted: Color,
    /** Focus ring colour. */
    val focus: Color,
)
