/*
 * Ignores the frame time, so awaiting it only waits one frame.
 */
package com.dalvatec.app.ui.history

internal object FrameWaitCallback : (Long) -> Unit { override fun invoke(frameTimeNanos: Long) {} }
