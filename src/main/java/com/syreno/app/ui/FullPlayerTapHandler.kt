/*
 * Detects taps on the full player with an empty handler, so tapping does nothing.
 */
package com.syreno.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private object FullPlayerTapHandler {
    suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {})
    }
}
