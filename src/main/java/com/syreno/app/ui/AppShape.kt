package com.syreno.app.ui

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object AppShape {
    val Card = RoundedCornerShape(16.dp)
    val Thumb = RoundedCornerShape(8.dp)
    /**
     * CircleShape rounds the corners fully, so a pill keeps round ends at any width.
     */
    val Pill = CircleShape
}
