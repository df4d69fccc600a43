package com.dalvatec.app.ui.player

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// Quick-reaction chip: a reaction kind with its icon and color.
data class RoomReaction(val kind: String, val icon: ImageVector, val color: Color)
