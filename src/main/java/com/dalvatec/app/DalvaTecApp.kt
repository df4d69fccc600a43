/*
 * Sets up process-wide services when the application starts. Crash capture, the session cookie
 * store and the server clock are initialised in that order on the main thread, and then pending
 * crash reports are sent on a daemon thread so that startup does not wait on the network.
 */
package com.dalvatec.app

import android.app.Application
import com.dalvatec.app.data.api.ServerClock
import com.dalvatec.app.data.api.SessionCookieJar
import com.dalvatec.app.data.crash.CrashReporter
import kotlin.concurrent.thread

class DalvaTecApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
        SessionCookieJar.init(this)
        ServerClock.init(this)
        // Sends pending crash reports in the background, ignoring failures.
        thread(name = "crash-sender", isDaemon = true) {
            runCatching { CrashReporter.sendPending(this) }
        }
    }
}
