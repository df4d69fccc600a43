/*
 * Shows the app-update dialog, driven by the state flow of UpdateManager. UpdateDialogHost
 * collects that state and takes the UpdateInfo from it. It opens a Dialog only for Available,
 * Downloading, NeedPermission and Failed-with-info. UpdateDialogContent then draws the header, the
 * release notes and one of four button sets for that state, and sends each user action back to
 * UpdateManager as startUpdate, install or dismiss. While the install permission is missing, it
 * polls for the permission and installs once it is granted. After a failure, ManualDownloadHint
 * shows a site address for installing by hand.
 */
package com.dalvatec.app.ui.update

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dalvatec.app.BuildConfig
import com.dalvatec.app.data.update.UpdateInfo
import com.dalvatec.app.data.update.UpdateManager
import com.dalvatec.app.data.update.UpdateState
import com.dalvatec.app.ui.common.DialogButton
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.util.isTv
import kotlinx.coroutines.delay

/**
 * Host for update dialogs. Shows the dialog matching the current
 * UpdateManager state.
 */
@Composable
fun UpdateDialogHost() {
    // collectAsState recomposes the host on every emitted state, so the dialog swaps content,
    // opens or closes as UpdateManager moves between states.
    val state by UpdateManager.state.collectAsState()

    // Let UpdateManager re-check whenever the app is resumed.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        UpdateManager.onAppResumed()
    }

    // Every dialog needs an UpdateInfo, so a Failed state without info and any state not listed
    // here return early and show nothing.
    val info = when (val s = state) {
        is UpdateState.Available -> s.info
        is UpdateState.Downloading -> s.info
        is UpdateState.NeedPermission -> s.info
        is UpdateState.Installing -> s.info
        is UpdateState.Failed -> s.info ?: return
        else -> return
    }

    // No dialog while installing.
    if (state is UpdateState.Installing) return

    // dismissOnBackPress is turned off for mandatory updates, and a click outside never dismisses.
    // usePlatformDefaultWidth = false lets the fixed 600.dp width of the content apply instead of
    // the platform dialog width.
    Dialog(
        onDismissRequest = { UpdateManager.dismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !info.mandatory,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        )
    ) {
        UpdateDialogContent(state = state, info = info)
    }
}

/**
 * Draws the body for one update state and holds the focus and permission-polling effects for it.
 * The branch taken depends on the concrete UpdateState subtype, and the host has already filtered
 * that state.
 */
@Composable
private fun UpdateDialogContent(state: UpdateState, info: UpdateInfo) {
    val context = LocalContext.current
    val firstFocus = remember { FocusRequester() }
    // Set when the install-permission settings page can't be opened;
    // then the manual steps are shown instead.
    var settingsFallback by remember { mutableStateOf(false) }

    // The effect is keyed on the state class, so focus is re-requested only when the kind of state
    // changes, not on each progress tick. withFrameNanos waits one frame so that the
    // focusRequester modifier is attached first. runCatching absorbs the exception requestFocus
    // throws when no button carries firstFocus, as during a mandatory download.
    LaunchedEffect(state::class) {
        withFrameNanos { }
        runCatching { firstFocus.requestFocus() }
    }

    // While permission is needed: poll until it is granted, then install
    // automatically.
    LaunchedEffect(state is UpdateState.NeedPermission) {
        // The key is a boolean, so the effect restarts only on entering or leaving NeedPermission,
        // and leaving cancels the loop at its next delay. Below API 26 it returns at once, because
        // canRequestPackageInstalls exists only from API 26.
        if (state !is UpdateState.NeedPermission || Build.VERSION.SDK_INT < 26) return@LaunchedEffect
        // Checks once a second. If the user enables the switch in settings and comes back, install
        // starts within about a second without another tap.
        while (!context.packageManager.canRequestPackageInstalls()) {
            delay(1000)
        }
        UpdateManager.install(context, info)
    }

    Column(
        modifier = Modifier
            .width(600.dp)
            .background(ink.surface, RoundedCornerShape(16.dp))
            .padding(32.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.SystemUpdate, null,
                Modifier.size(32.dp), tint = DalvaTecRed)
            Spacer(Modifier.width(12.dp))
            Text("Доступна новая версия ${info.versionName}",
                color = ink.content,
                fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(4.dp))
        // Mandatory updates append a note that the installed version is no longer supported.
        Text(
            "Сейчас установлена ${BuildConfig.VERSION_NAME}" +
                if (info.mandatory) " — эта версия больше не поддерживается" else "",
            color = ink.content.copy(alpha = 0.6f),
            fontSize = 15.sp,
        )

        // Null or blank notes skip both the spacer and the text. The 220.dp height cap with
        // scrolling keeps long notes from pushing the buttons out of the dialog.
        info.notes?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(16.dp))
            Text(it,
                modifier = Modifier
                    .heightIn(max = 220.dp)
                    .verticalScroll(rememberScrollState()),
                color = ink.content.copy(alpha = 0.85f),
                fontSize = 16.sp, lineHeight = 22.sp)
        }

        Spacer(Modifier.height(24.dp))

        // Installing never gets here because the host returns for it, so the else branch serves
        // Available.
        when {
            state is UpdateState.Downloading -> {
                // toInt truncates, so a progress of 0.427 shows 42%.
                Text("Загрузка… ${(state.progress * 100).toInt()}%",
                    color = ink.content, fontSize = 16.sp)
                Spacer(Modifier.height(10.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .background(ink.content.copy(alpha = 0.15f),
                            RoundedCornerShape(4.dp))
                ) {
                    // The inner bar is clamped to 0..1, so a progress of -0.1 draws an empty bar
                    // and 1.2 draws a full one.
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(state.progress.coerceIn(0f, 1f))
                            .background(DalvaTecRed, RoundedCornerShape(4.dp))
                    )
                }
                Spacer(Modifier.height(20.dp))
                // A mandatory download has no cancel button, so nothing takes firstFocus in that
                // case.
                if (!info.mandatory) {
                    DialogButton("Отмена", false,
                        Modifier.focusRequester(firstFocus)) {
                        UpdateManager.dismiss()
                    }
                }
            }

            state is UpdateState.NeedPermission -> {
                Text(
                    if (settingsFallback)
                        "Откройте: Настройки → Приложения → Специальный доступ → " +
                        "Установка неизвестных приложений → Syreno → Разрешить. " +
                        "Затем нажмите «Установить»."
                    else
                        "Чтобы установить обновление, разрешите Syreno " +
                        "устанавливать приложения. Откроются настройки — " +
                        "включите переключатель и вернитесь назад.",
                    color = ink.content.copy(alpha = 0.85f),
                    fontSize = 16.sp, lineHeight = 22.sp
                )
                Spacer(Modifier.height(20.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    DialogButton("Открыть настройки", true,
                        Modifier.focusRequester(firstFocus)) {
                        // The package: URI points the settings screen at this app's own install
                        // permission. FLAG_ACTIVITY_NEW_TASK lets the start work even when the
                        // context is not an Activity.
                        val intent = Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${context.packageName}"),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        try {
                            context.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            // If the device has no such settings screen, the text above switches
                            // to step-by-step manual instructions and stays switched while this
                            // content remains composed.
                            settingsFallback = true
                        }
                    }
                    // Lets the user start the install by hand, for example after following the
                    // manual steps, without waiting for the polling loop.
                    DialogButton("Установить", false) {
                        UpdateManager.install(context, info)
                    }
                }
            }

            state is UpdateState.Failed -> {
                // A specific message is preferred, and the error type's title is the fallback.
                Text(
                    state.message ?: state.error.title,
                    color = DalvaTecRed,
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(14.dp))
                ManualDownloadHint(info.siteOrDefault)
                Spacer(Modifier.height(20.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    DialogButton("Повторить", true,
                        Modifier.focusRequester(firstFocus)) {
                        // Retry runs the whole update again from startUpdate with the same info.
                        UpdateManager.startUpdate(context, info)
                    }
                    // The site button is hidden on TV, where the hint below asks the user to type
                    // the address instead.
                    if (!isTv(context)) {
                        DialogButton("Открыть сайт", false) {
                            // Any failure to open the link, such as a device without a browser, is
                            // swallowed and the dialog stays as it is.
                            runCatching {
                                context.startActivity(Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://${info.siteOrDefault}"))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                        }
                    }
                    if (!info.mandatory) {
                        DialogButton("Позже", false) { UpdateManager.dismiss() }
                    }
                }
            }

            else -> {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    DialogButton("Обновить", true,
                        Modifier.focusRequester(firstFocus)) {
                        UpdateManager.startUpdate(context, info)
                    }
                    if (!info.mandatory) {
                        DialogButton("Позже", false) {
                            UpdateManager.dismiss()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the site address in large type with instructions for a manual download. The closing line
 * of wording differs for TV and for other devices.
 */
@Composable
private fun ManualDownloadHint(site: String) {
    val context = LocalContext.current
    // Decided once per composition and used only to choose the closing instruction text.
    val tv = isTv(context)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ink.card, RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Text("Не получается? Скачайте и установите вручную:",
            color = ink.content.copy(alpha = 0.75f), fontSize = 15.sp)
        Spacer(Modifier.height(4.dp))
        // Site address, shown large and bold.
        Text(site, color = ink.content,
            fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(
            if (tv) "Наберите адрес в браузере или в приложении Downloader на телевизоре"
            else "Откройте адрес в браузере и установите скачанный файл",
            color = ink.content.copy(alpha = 0.55f),
            fontSize = 13.sp, lineHeight = 18.sp,
        )
    }
}
