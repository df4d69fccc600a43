/*
 * Adapts confirmRegistrationSubmitCode to a no-argument function object that holds everything the
 * call needs, including one pending registration.
 */
package com.dalvatec.app.ui.auth

import androidx.compose.runtime.MutableState
import com.dalvatec.app.data.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope

/**
 * pending is fixed when the object is built, while the MutableState holders are shared, so each
 * call sees their current values.
 */
private class ConfirmCodeResubmitAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val authRepository: AuthRepository,
    private val pending: AuthRepository.PendingRegistration,
    private val onConfirmed: () -> Unit,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        confirmRegistrationSubmitCode(scope, busy, code, authRepository, pending, onConfirmed, error)
    }
}
