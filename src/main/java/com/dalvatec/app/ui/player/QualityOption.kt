package com.dalvatec.app.ui.player

// One selectable video quality.
internal data class QualityOption(val id: String, val label: String, val height: Int)
