package com.syreno.app.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

val LogoColors = listOf(
    Color(0xFFB39DFF), // фиолетовый
    Color(0xFF5B3FD6),
)
/**
 * With no start or end given, the gradient runs from the top-left to the bottom-right of the area
 * it is drawn in.
 */
val LogoGradient = Brush.linearGradient(LogoColors)
