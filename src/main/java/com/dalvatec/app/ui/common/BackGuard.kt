package com.dalvatec.app.ui.common

import android.os.SystemClock

object BackGuard {
    private const val WINDOW_MS = 400L
    @Volatile private var lastAt = 0L

    /** Returns true at most once per WINDOW_MS. */
    fun allow(): Boolean {
        val now = SystemClock.uptimeMillis()
        // Uptime is monotonic, so wall-clock changes cannot block or reopen the window.
        if (now - lastAt < WINDOW_MS) return false
        lastAt = now
        return true
    }
}
