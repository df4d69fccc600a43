/*
 * Shows the profile entry point: a signed-out user gets a login prompt with a button to report
 * sign-in trouble, while a signed-in user goes straight to the settings screen. The branch is
 * picked on each recomposition by whether user is null. Focus requesters from the caller are
 * passed through so focus can move into whichever content is shown.
 */
package com.dalvatec.app.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import com.dalvatec.app.data.feedback.FeedbackCategory
import com.dalvatec.app.data.feedback.FeedbackContext
import com.dalvatec.app.data.model.AuthUser
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.ui.common.DialogButton
import com.dalvatec.app.ui.common.LoginRequired
import com.dalvatec.app.ui.feedback.FeedbackDialog
import com.dalvatec.app.ui.settings.SettingsScreen

@Composable fun ProfileScreen(
    user: AuthUser?,
    authRepository: AuthRepository,
    onLoginClick: () -> Unit,
    onRegisterClick: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    contentEntryFocus: FocusRequester? = null,
    lastCardRequester: MutableState<FocusRequester?>? = null,
) {
    if (user == null) {
        // Remembered only inside the signed-out branch, so the flag is dropped and starts as false
        // again once a user appears and this branch leaves composition.
        var showFeedback by remember { mutableStateOf(false) }
        // If the caller passes no contentEntryFocus, a locally remembered FocusRequester is used,
        // so LoginRequired always gets one.
        LoginRequired(
            title = "Профиль",
            icon = Icons.Filled.Person,
            text = "После входа станут доступны избранное, история просмотров, настройки и комментарии",
            onLogin = onLoginClick,
            onRegister = onRegisterClick,
            modifier = modifier,
            onBack = onBack,
            loginFocus = contentEntryFocus ?: remember { FocusRequester() },
            extra = {
                DialogButton(
                    "Не получается войти? Сообщить о проблеме",
                    false,
                    onClick = { showFeedback = true },
                )
            },
        )
        // Dismissing the dialog clears the flag that the button set.
        if (showFeedback) {
            FeedbackDialog(
                FeedbackContext(),
                FeedbackCategory.general,
                onDismiss = { showFeedback = false },
            )
        }
    } else {
        // lastCardRequester reaches only this branch; the signed-out path ignores it.
        SettingsScreen(
            user,
            authRepository,
            modifier,
            onBack,
            contentEntryFocus = contentEntryFocus,
            lastCardRequester = lastCardRequester,
        )
    }
}
