package com.dalvatec.app.ui.home

import androidx.compose.ui.text.font.FontFamily

// ── Per-row title look ──────────────────────────────────────────────────

data class TitleLook(
    val font: FontFamily,
    val color: Long,
    val upper: Boolean,
    val glow: Boolean,
    val spacing: Float = 0f
)
