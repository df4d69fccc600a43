/*
 * Requests a resend for one pending registration's token and reports either outcome in a nullable
 * error state.
 */
package com.dalvatec.app.ui.auth

import androidx.compose.runtime.MutableState
import com.dalvatec.app.data.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope

internal class ResendCodeAction(
    private val authRepository: AuthRepository,
    private val pending: AuthRepository.PendingRegistration,
    private val error: MutableState<String?>,
) {
    /**
     * Must be called from a coroutine; on failure the exception's message, which may be null,
     * replaces the error text.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // The error line also shows the resend confirmation.
        authRepository.registerResend(pending.token)
            .onSuccess { error.value = "Новый код отправлен" }
            .onFailure { error.value = it.message }
    }
}
