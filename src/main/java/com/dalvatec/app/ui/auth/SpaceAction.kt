/*
 * Adapts registerScreenOnSpace to a no-argument function object that passes its held field-index
 * and text states on each call.
 */
package com.dalvatec.app.ui.auth

import androidx.compose.runtime.MutableState

private class SpaceAction(
    private val activeField: MutableState<Int>,
    private val login: MutableState<String>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        registerScreenOnSpace(activeField, login, email, password)
    }
}
