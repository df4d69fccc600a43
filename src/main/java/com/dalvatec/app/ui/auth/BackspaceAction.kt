/*
 * Adapts registerScreenOnBackspace to a no-argument function object that passes on its held
 * field-index and text states at each call.
 */
package com.dalvatec.app.ui.auth

import androidx.compose.runtime.MutableState

private class BackspaceAction(
    private val activeField: MutableState<Int>,
    private val login: MutableState<String>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        registerScreenOnBackspace(activeField, login, email, password)
    }
}
