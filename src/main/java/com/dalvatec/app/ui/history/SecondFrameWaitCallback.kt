/*
 * Empty callback for the second frame wait, and the frame time is unused.
 */
package com.dalvatec.app.ui.history

internal object SecondFrameWaitCallback : (Long) -> Unit { override fun invoke(frameTimeNanos: Long) {} }
