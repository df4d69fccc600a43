package com.dalvatec.app.ui.common

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/** Back-press handler. Consumes both Back and Escape key events, fires on
 *  KeyUp only, and dedupes against the global BackGuard. */
fun Modifier.onBackRelease(onBack: () -> Unit): Modifier =
    this.onPreviewKeyEvent { e ->
        if (e.key != Key.Back && e.key != Key.Escape) return@onPreviewKeyEvent false
        // KeyDown and repeats are ignored. Only KeyUp fires, and the shared guard stops two
        // handlers firing within one window.
        if (e.type == KeyEventType.KeyUp && BackGuard.allow()) onBack()
        // Every Back/Escape event, KeyDown included, is consumed so no other handler sees this
        // press.
        true
    }
