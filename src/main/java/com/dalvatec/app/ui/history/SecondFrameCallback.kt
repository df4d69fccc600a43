package com.dalvatec.app.ui.history

/**
 * Also empty; the second withFrameNanos call waits one more frame.
 */
internal object SecondFrameCallback : (Long) -> Unit { override fun invoke(frameTimeNanos: Long) {} }
