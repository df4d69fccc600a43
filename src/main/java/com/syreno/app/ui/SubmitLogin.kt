/*
 * Passes nick, password and the register flag to Account.login and stores its returned message as
 * error.
 */
package com.syreno.app.ui

import androidx.compose.runtime.MutableState
import com.syreno.app.data.Account

internal suspend fun submitLogin(
    account: Account,
    nick: MutableState<String>,
    password: MutableState<String>,
    register: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    error.value = account.login(nick.value, password.value, register.value)
    // busy is cleared only after login returns; error is overwritten each call, so null replaces
    // any earlier message.
    busy.value = false
}
