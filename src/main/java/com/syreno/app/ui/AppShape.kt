/*
 * Holds shared corner shapes and a two-colour logo gradient built from LogoColors.
 */
package com.syreno.app.ui

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object AppShape {
    val Card = RoundedCornerShape(16.dp)
    val Thumb = RoundedCornerShape(8.dp)
    val Pill = CircleShape
}

val LogoColors = listOf(
    Color(0xFFB39DFF), // фиолетовый
    Color(0xFF5B3FD6),
)
/**
 * With no offsets given, linearGradient runs from the top-left to the bottom-right of the area it
 * fills.
 */
val LogoGradient = Brush.linearGradient(LogoColors)
