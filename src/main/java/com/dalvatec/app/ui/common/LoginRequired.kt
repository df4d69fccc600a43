/*
 * Shows a full-screen "sign in required" placeholder: an optional header row with a back button
 * and title, then a centered block with the icon, a heading, the explanation text,
 * "Войти"/"Регистрация" buttons and optional extra content. After the first frame, focus is moved
 * to the login button through the shared `loginFocus` requester. A left D-pad press on that button
 * can open the menu instead of moving focus. Every action leaves through the callbacks.
 */
package com.dalvatec.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dalvatec.app.ui.navigation.HeaderBackButton
import com.dalvatec.app.ui.navigation.ScreenHeaderRow
import com.dalvatec.app.ui.theme.ink

/** Заглушка «нужен логин» для экранов, требующих авторизации. Кнопки — DialogButton-ы.
 *  На открытии фокус попадает на кнопку «Войти».
 *
 *  [onOpenMenu] — левое D-pad с кнопки «Войти» перехватывается и вызывает этот callback.
 *  [extra] — опциональный доп. контент под кнопками.
 *  Навигация происходит через callback-и — экран не трогает NavController напрямую.
 *
 *  [onBack] — кнопка «назад» в шапке; без него шапка не показывается.
 *
 *  Раскладка сверху вниз: шапка → центрированный блок (иконка→[extra]). */
@Composable
fun LoginRequired(
    title: String,
    icon: ImageVector,
    text: String,
    onLogin: () -> Unit,
    onRegister: () -> Unit,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    onOpenMenu: (() -> Unit)? = null,
    loginFocus: FocusRequester = remember { FocusRequester() },
    extra: (@Composable () -> Unit)? = null,
) {
    // Автофокус на «Войти»: ждём кадр через withFrameNanos, потом requestFocus.
    LaunchedEffect(Unit) {
        // The focusRequester modifier is attached only during composition and layout, so
        // requesting focus before the first frame can fail. runCatching swallows a failed request
        // instead of crashing the effect.
        withFrameNanos { }
        runCatching { loginFocus.requestFocus() }
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title is rendered only inside this header, so a screen without onBack shows no title
        // at all.
        if (onBack != null) {
            ScreenHeaderRow {
                // The second lambda re-requests focus on the login button, guarded the same way as
                // the initial autofocus.
                HeaderBackButton(onBack, { runCatching { loginFocus.requestFocus() } })
                Spacer(Modifier.width(16.dp))
                Text(title, color = ink.content, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Inside the outer Column this Box takes the height left below the header (or the whole
        // screen without one) and centers the content there.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The width cap of 560dp keeps the explanation text and buttons from stretching across
            // wide TV screens.
            Column(
                modifier = Modifier.widthIn(max = 560.dp).padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(icon, null, modifier = Modifier.size(72.dp), tint = ink.content.copy(alpha = 0.5f))
                Spacer(Modifier.height(20.dp))
                Text("Войдите в аккаунт", color = ink.content, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(
                    text, color = ink.content.copy(alpha = 0.6f), fontSize = 16.sp,
                    lineHeight = 22.sp, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(28.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    val loginMod = Modifier.focusRequester(loginFocus)
                    // With no onOpenMenu the plain Modifier leaves default focus traversal.
                    // Otherwise only KeyDown of DirectionLeft is consumed by returning true, so
                    // focus does not move left. KeyUp and other keys return false and pass
                    // through.
                    val leftMod = if (onOpenMenu == null) Modifier else Modifier.onPreviewKeyEvent { e ->
                        if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionLeft) { onOpenMenu(); true } else false
                    }
                    // The focus requester and the left-key handler sit on the same button. The
                    // register button has neither, so a left press there follows normal traversal.
                    DialogButton("Войти", primary = true, modifier = loginMod.then(leftMod), onClick = onLogin)
                    DialogButton("Регистрация", primary = false, onClick = onRegister)
                }
                // The 16dp spacer is added only together with extra content, so no trailing gap is
                // left when extra is null.
                if (extra != null) {
                    Spacer(Modifier.height(16.dp))
                    extra()
                }
            }
        }
    }
}
