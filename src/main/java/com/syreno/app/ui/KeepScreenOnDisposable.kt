package com.syreno.app.ui

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

/** Выключает keepScreenOn у view на dispose. */
class KeepScreenOnDisposable(
    private val view: View,
) : DisposableEffectResult {
    /**
     * Always sets false, so the view's keepScreenOn from before the effect is not restored.
     */
    override fun dispose() {
        view.keepScreenOn = false
    }
}
