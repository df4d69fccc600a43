package com.dalvatec.app.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import com.dalvatec.app.ui.common.DialogButton
import com.dalvatec.app.ui.theme.ink

// Asks the user to sign in again after the saved login has expired.
@Composable
private fun SessionExpiredDialog(onLogin: () -> Unit, onLater: () -> Unit) {
    val loginFocus = remember { FocusRequester() }
    // SideEffect runs after every successful composition, so focus is requested again each time.
    // Any failure is ignored, for example a request made before the button's requester is
    // attached.
    SideEffect { runCatching { loginFocus.requestFocus() } }
    // Back or an outside tap counts the same as choosing later. Turning off the platform default
    // width lets widthIn below set the width.
    Dialog(onDismissRequest = onLater, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Modifier order matters: the first padding is margin outside the background, the second
        // is space inside it.
        Column(Modifier.padding(16.dp).widthIn(max = 520.dp).background(ink.surface, RoundedCornerShape(16.dp)).padding(28.dp)) {
            Text("\u041d\u0443\u0436\u043d\u043e \u0432\u043e\u0439\u0442\u0438 \u0441\u043d\u043e\u0432\u0430", color = ink.content, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Text("\u0412\u044b \u0434\u0430\u0432\u043d\u043e \u043d\u0435 \u0437\u0430\u0445\u043e\u0434\u0438\u043b\u0438, \u0438 \u0432\u0445\u043e\u0434 \u0441\u0431\u0440\u043e\u0441\u0438\u043b\u0441\u044f. \u0418\u0441\u0442\u043e\u0440\u0438\u044f \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u043e\u0432 \u0438 \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u044b \u2014 \u0432\u043e\u0439\u0434\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u0441\u043d\u043e\u0432\u0430 \u0438\u043c\u0438 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c\u0441\u044f.", color = ink.content.copy(alpha = 0.7f), fontSize = 15.sp, lineHeight = 21.sp)
            Spacer(Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // This button holds loginFocus, so it is the one focused when the dialog opens.
                DialogButton("\u0412\u043e\u0439\u0442\u0438", true, Modifier.focusRequester(loginFocus), { onLogin() })
                DialogButton("\u041f\u043e\u0437\u0436\u0435", false, onClick = { onLater() })
            }
        }
    }
}
