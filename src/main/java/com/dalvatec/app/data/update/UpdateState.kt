package com.dalvatec.app.data.update

import com.dalvatec.app.util.AppError

sealed class UpdateState {
    data object Idle : UpdateState()
    data object Checking : UpdateState()
    data object UpToDate : UpdateState()
    data class Available(val info: UpdateInfo) : UpdateState()
    /** progress — доля 0..1. */
    data class Downloading(val info: UpdateInfo, val progress: Float) : UpdateState()
    data class NeedPermission(val info: UpdateInfo) : UpdateState()
    data class Installing(val info: UpdateInfo) : UpdateState()
    /** info null — не удалось даже проверить; message — точный текст вместо заголовка [error]. */
    data class Failed(val info: UpdateInfo?, val error: AppError, val message: String? = null) : UpdateState()
}
