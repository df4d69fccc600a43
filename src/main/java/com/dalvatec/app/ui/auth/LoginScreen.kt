/*
 * A TV login form that collects a login and password from an on-screen keyboard and sends them to
 * AuthRepository in a coroutine. Every key press is routed to whichever field is active.
 * KeyboardScreen arranges three slots: a header with the fields and status lines, a row of action
 * buttons, and the keyboard itself. Focus moves to the keyboard's first key once on entry, again
 * after each field tap, and when focus leaves the header back button. While a request is in flight
 * the loading flag blocks further submits, and the result either calls onLoginSuccess or shows an
 * error message.
 */
package com.dalvatec.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.common.ICON_BG_PADDING
import com.dalvatec.app.ui.common.headerHeight
import com.dalvatec.app.ui.navigation.HeaderBackButton
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.util.AppError
import com.dalvatec.app.util.isNetworkError
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(
    authRepository: AuthRepository,
    onLoginSuccess: () -> Unit,
    onSwitchToRegister: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Chooses the target for all keyboard callbacks: 0 sends input to login, and any other value
    // sends it to password.
    var activeField by remember { mutableStateOf(0) } // 0=login, 1=password
    var shift by remember { mutableStateOf(false) }
    var russian by remember { mutableStateOf(false) } // the keyboard starts on the Latin layout
    // Null hides the error line; typing a character clears it, but backspace and space leave it
    // showing.
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    val keyboardFocus = remember { FocusRequester() }

    LaunchedEffect(Unit) {
        // Wait one frame so the keyboard is laid out before taking focus
        withFrameNanos { }
        // runCatching stops a failed focus request, such as one made before the requester is
        // attached, from crashing the screen.
        runCatching { keyboardFocus.requestFocus() }
    }

    // Tapping a field changes activeField and then sends focus back to the keyboard's first key
    // after 250 ms, so the user can keep typing without navigating back by hand.
    fun focusKeyboardLater() {
        scope.launch {
            delay(250)
            runCatching { keyboardFocus.requestFocus() }
        }
    }

    // Appends the key's string, whatever its length, to the active field, so shift and layout only
    // affect which string the keyboard passes in.
    val onChar: (String) -> Unit = { ch ->
        if (activeField == 0) login += ch else password += ch
        error = null
    }
    // The emptiness check only skips the reassignment, because dropLast on an empty string would
    // give an empty string anyway.
    val onBackspace: () -> Unit = {
        if (activeField == 0) {
            if (login.isNotEmpty()) login = login.dropLast(1)
        } else {
            if (password.isNotEmpty()) password = password.dropLast(1)
        }
    }
    val onSpace: () -> Unit = {
        if (activeField == 0) login += " " else password += " "
    }
    // Does nothing while loading is true, so repeated presses from the button or the keyboard's
    // submit key cannot start a second request. Blank means empty or whitespace only: a login of
    // "a" with a password of three spaces shows the fill-all-fields message and sends no request.
    val submit: () -> Unit = {
        if (!loading) {
            if (login.isNotBlank() && password.isNotBlank()) {
                loading = true
                // The request runs in the composition's scope, so it is cancelled if the screen
                // leaves composition before the repository returns.
                scope.launch {
                    authRepository.login(login, password)
                        .onSuccess {
                            loading = false
                            onLoginSuccess()
                        }
                        .onFailure {
                            loading = false
                            // Network failures show the title from AppError. Any other failure
                            // shows the exception's own message, or the generic login-failed text
                            // when that message is null.
                            error = if (it.isNetworkError()) AppError.from(it).title else (it.message ?: "Ошибка входа")
                        }
                }
            } else {
                error = "Заполните все поля"
            }
        }
    }

    // Toggling the layout also turns shift off, so a new layout always starts unshifted.
    KeyboardScreen(
        modifier = modifier,
        top = {
            Row(
                modifier = Modifier
                    .height(headerHeight)
                    .offset(x = -ICON_BG_PADDING),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When focus leaves the back button toward the content, it goes to the keyboard
                // instead of the fields, which are only reached by clicking.
                HeaderBackButton(onClick = onBack, onExitToContent = { runCatching { keyboardFocus.requestFocus() } })
                Spacer(Modifier.width(16.dp))
                Text(
                    text = "Вход",
                    color = ink.content,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            AuthField(
                label = "Логин",
                value = login,
                active = activeField == 0,
                masked = false,
                onClick = { activeField = 0; focusKeyboardLater() },
                modifier = Modifier.fillMaxWidth(),
            )
            AuthField(
                label = "Пароль",
                value = password,
                active = activeField == 1,
                masked = true,
                onClick = { activeField = 1; focusKeyboardLater() },
                modifier = Modifier.fillMaxWidth(),
            )
            error?.let {
                // Shows the most recent validation or login failure in red beneath the fields.
                Text(
                    text = it,
                    color = Color(0xFFFF5252),
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            if (loading) {
                // Stays visible from the moment submit sets loading until the coroutine records
                // success or failure.
                Text(
                    text = "Вход...",
                    color = ink.content.copy(alpha = 0.7f),
                    fontSize = 14.sp,
                )
            }
        },
        bottom = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Uses the same submit lambda as the keyboard's submit key, so both share the
                // loading guard and the blank-field check.
                Button(
                    onClick = submit,
                    shape = ButtonDefaults.shape(
                        shape = RoundedCornerShape(8.dp),
                    ),
                    colors = ButtonDefaults.colors(
                        containerColor = DalvaTecRed,
                        focusedContainerColor = Color(0xFFFF2030),
                    ),
                    content = loginLabel,
                )
                // Switches to registration straight away, with no check of loading, so it still
                // works while a login request is pending.
                Button(
                    onClick = onSwitchToRegister,
                    shape = ButtonDefaults.shape(
                        shape = RoundedCornerShape(8.dp),
                    ),
                    colors = ButtonDefaults.colors(
                        containerColor = ink.card,
                        focusedContainerColor = ink.content.copy(alpha = 0.25f),
                    ),
                    content = registerLabel,
                )
            }
        },
        keyboard = {
            TvKeyboard(
                shift = shift,
                isRussian = russian,
                onChar = onChar,
                onBackspace = onBackspace,
                onSpace = onSpace,
                onSubmit = submit,
                onShiftToggle = { shift = !shift },
                onLayoutToggle = {
                    russian = !russian
                    shift = false
                },
                firstKeyFocus = keyboardFocus,
            )
        },
    )
}
