/*
 * Pairs a TextStyle with an optional uppercase transform for names.
 */
package com.dalvatec.app.ui.home

import androidx.compose.ui.text.TextStyle

class TitleSpec(val style: TextStyle, val upper: Boolean) {
    fun text(name: String): String = if (upper) name.uppercase() else name
}
