/*
 * Adapts registerScreenSubmit to a no-argument function object holding the scope, form and status
 * states, and the repository.
 */
package com.dalvatec.app.ui.auth

import androidx.compose.runtime.MutableState
import com.dalvatec.app.data.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope

/**
 * pending is passed as a MutableState holder rather than a fixed registration, so the called
 * function can set it.
 */
private class RegisterSubmitAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val login: MutableState<String>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val error: MutableState<String>,
    private val authRepository: AuthRepository,
    private val method: MutableState<String>,
    private val pending: MutableState<AuthRepository.PendingRegistration?>,
) : () -> Unit {
    override fun invoke() {
        registerScreenSubmit(scope, loading, login, email, password, error, authRepository, method, pending)
    }
}
