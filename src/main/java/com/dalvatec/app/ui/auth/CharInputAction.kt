/*
 * Adapts registerScreenOnChar to a one-String function object, holding field-index, text and error
 * states.
 */
package com.dalvatec.app.ui.auth

import androidx.compose.runtime.MutableState

private class CharInputAction(
    private val activeField: MutableState<Int>,
    private val login: MutableState<String>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val error: MutableState<String>,
) : (String) -> Unit {
    /**
     * The received value is passed last, after the five held states.
     */
    override fun invoke(value: String) {
        registerScreenOnChar(activeField, login, email, password, error, value)
    }
}
