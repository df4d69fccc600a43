/*
 * Adapts registerScreenSubmit to a no-argument function object, forwarding its nine held values in
 * declared order at each call.
 */
package com.dalvatec.app.ui.auth

import androidx.compose.runtime.MutableState
import com.dalvatec.app.data.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope

/**
 * It is top-level and private, so instances can only be created inside this file, and pending is a
 * settable holder.
 */
private class RegisterSubmitFromFormAction(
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
