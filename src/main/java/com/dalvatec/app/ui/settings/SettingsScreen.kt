/*
 * Settings screen for a TV app: a header with the user's initial, name and email, then a scrolling
 * column of sections for feedback, theme, default quality, auto-next, watch history, updates and
 * account. Stored settings come from the repository's flow, and each change is written in a
 * coroutine from the screen's scope. Every button goes through leftOpensMenu, which records the
 * focused button in LocalMenuReturn so the left menu can hand focus back, and on the first button
 * of a row turns Left into opening that menu. Clearing history is a two-step mode switch driven by
 * confirmClearState, with an effect keyed on it that moves focus between the two modes.
 */
package com.dalvatec.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonColors
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.dalvatec.app.data.feedback.FeedbackCategory
import com.dalvatec.app.data.feedback.FeedbackContext
import com.dalvatec.app.data.model.AppSettings
import com.dalvatec.app.data.model.AuthUser
import com.dalvatec.app.data.repository.AppSettingsRepository
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.data.repository.WatchHistoryRepository
import com.dalvatec.app.data.update.UpdateManager
import com.dalvatec.app.data.update.UpdateState
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.common.screenGutter
import com.dalvatec.app.ui.feedback.FeedbackDialog
import com.dalvatec.app.ui.feedback.MyFeedbackDialog
import com.dalvatec.app.ui.navigation.HeaderBackButton
import com.dalvatec.app.ui.navigation.ScreenHeaderRow
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.DalvaTecRedPressed
import kotlinx.coroutines.launch

/**
 * Куда кнопки экрана записывают свой FocusRequester при получении фокуса —
 * чтобы из левого меню курсор вернулся на последнюю кнопку. `null` — запоминать некуда.
 */
private val LocalMenuReturn = compositionLocalOf<MutableState<FocusRequester?>?> { null }

/**
 * Builds the whole settings screen; the caller supplies the user, the auth repository and the
 * optional focus and menu hooks, and everything else (repositories, dialog flags, focus
 * requesters) is created and remembered here.
 */
@Composable
fun SettingsScreen(
    user: AuthUser,
    authRepository: AuthRepository,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    // ВЛЕВО с первой кнопки ряда открывает левое меню; null — без перехвата.
    onOpenMenu: (() -> Unit)? = null,
    // Куда ставится фокус при входе на экран; null — экран создаёт свой FocusRequester.
    contentEntryFocus: FocusRequester? = null,
    // Сюда записывается последняя кнопка с фокусом (через [LocalMenuReturn]).
    lastCardRequester: MutableState<FocusRequester?>? = null,
) {
    // Every SettingButton, OptionPicker and ToggleSwitch below reads this local; when
    // lastCardRequester is null, leftOpensMenu finds nothing to write into and only the Left
    // interception is applied.
    CompositionLocalProvider(LocalMenuReturn provides lastCardRequester) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Wrapped in remember so one repository instance lives across recompositions instead of a new
    // one being built on every pass.
    val settingsRepo = remember { AppSettingsRepository(context) }
    val historyRepo = remember { WatchHistoryRepository(context) }

    // Until the flow emits, the screen draws the defaults of AppSettings(), so the first frame can
    // show values that differ from the stored ones.
    val settings by settingsRepo.settingsFlow.collectAsState(initial = AppSettings())
    // Kept as the MutableState object as well as a delegate, because the focus effect and the
    // clear helper take the state itself to read and write it.
    val confirmClearState = remember { mutableStateOf(false) }
    var confirmClear by confirmClearState
    // Фокус кнопки «Очистить историю» и кнопки «Подтвердить».
    val clearHistoryFocus = remember { FocusRequester() }
    val clearConfirmFocus = remember { FocusRequester() }
    // Поднимается нажатием «Очистить историю»: после смены режима фокус переводится явно.
    val clearFocusPendingState = remember { mutableStateOf(false) }
    var clearFocusPending by clearFocusPendingState
    // Restarts each time confirmClear flips, in either direction, and hands the effect the pending
    // flag, both requesters and the mode state.
    LaunchedEffect(confirmClear) {
        clearHistoryFocusEffect(clearFocusPendingState, clearConfirmFocus, clearHistoryFocus, confirmClearState)
    }
    // Null means no result message; the helper that clears history receives this state and fills
    // it in.
    val historyClearedState = remember { mutableStateOf<String?>(null) }
    val historyCleared by historyClearedState
    var feedbackOpen by remember { mutableStateOf(false) }
    var myFeedbackOpen by remember { mutableStateOf(false) }
    var deleteAccountOpen by remember { mutableStateOf(false) }

    // Фокус при входе на экран — на первую кнопку настроек.
    val entryFocus = contentEntryFocus ?: remember { FocusRequester() }
    val settingsScroll = rememberScrollState()
    // This runs once each time the screen enters composition: the first button takes focus, then
    // the scroll resets to the top.
    LaunchedEffect(Unit) { scrollAndFocusEntry(settingsScroll, entryFocus) }

    Box(modifier = modifier.fillMaxSize().padding(bottom = 32.dp), contentAlignment = Alignment.TopStart) {Column(modifier = Modifier.fillMaxSize()) {
        ScreenHeaderRow(modifier = Modifier.padding(bottom = 12.dp)) {
            // runCatching swallows the exception requestFocus throws when the requester is not yet
            // attached to a focusable node.
            HeaderBackButton(onBack, { runCatching { entryFocus.requestFocus() } })
            Spacer(Modifier.width(20.dp))
            Box(Modifier.size(64.dp).background(DalvaTecRed, CircleShape), contentAlignment = Alignment.Center) {
                // Shows the first character of the name in upper case, e.g. "anna" gives "A"; an
                // empty name gives "?".
                Text(user.name.firstOrNull()?.toString()?.uppercase() ?: "?", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(16.dp))
            Column {
                Text(user.name, color = ink.content, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                // The email line appears only when the email is non-null and not blank.
                user.email?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = ink.content.copy(alpha = 0.6f), fontSize = 15.sp)
                }
            }
        }
            // Прокручиваемая часть экрана под шапкой; содержимое обрезается по её границам.
            Column(
                Modifier.weight(1f).fillMaxWidth().clipToBounds().verticalScroll(settingsScroll).padding(start = screenGutter, top = 12.dp, end = screenGutter, bottom = 0.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                SettingSection("Обратная связь") {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // entryFocus — сюда ставится фокус при входе на экран.
                        SettingButton(Icons.Outlined.Flag, "Сообщить о проблеме", { feedbackOpen = true }, onOpenMenu, Modifier.focusRequester(entryFocus))
                        // This button gets no onOpenMenu, so Left from it moves focus to the
                        // previous button in the row instead of opening the menu.
                        SettingButton(Icons.Filled.Forum, "Мои обращения", { myFeedbackOpen = true })
                    }
                }
                // The dialogs are composed only while their flag is true; dismissing clears the
                // flag and removes them.
                if (feedbackOpen) FeedbackDialog(FeedbackContext(), FeedbackCategory.general, onDismiss = { feedbackOpen = false })
                if (myFeedbackOpen) MyFeedbackDialog(onDismiss = { myFeedbackOpen = false })

                SettingSection("Тема") {
                    // The boolean darkTheme is mapped to the option key, and the picked key
                    // ("dark" or "light") goes to the setter as a string.
                    OptionPicker(listOf("dark" to "Тёмная", "light" to "Светлая"),
                        current = if (settings.darkTheme) "dark" else "light", onSelected = { v -> scope.launch { setDarkThemeSetting(settingsRepo, v) } }, onOpenMenu = onOpenMenu)
                }
                SettingSection("Качество по умолчанию") {
                    // Сохранённое «1080p» среди вариантов нет — показывается как «Авто».
                    val pickedQuality = settings.defaultQuality.takeUnless { it == "1080p" } ?: "auto"
                    OptionPicker(listOf("auto" to "Авто", "720p" to "HD", "480p" to "SD"),
                        current = pickedQuality, onSelected = { v -> scope.launch { setDefaultQualitySetting(settingsRepo, v) } }, onOpenMenu = onOpenMenu)
                }
                SettingSection("Автопереход к следующей серии") {
                    // ToggleSwitch passes the negated value, so the setter receives the new state,
                    // not the current one.
                    ToggleSwitch(enabled = settings.autoNext, onToggle = { v -> scope.launch { setAutoNextSetting(settingsRepo, v) } }, onOpenMenu = onOpenMenu)
                }

                SettingSection("История просмотров") {
                    // While confirmClear is false only the single delete button exists; its
                    // requester is detached once the confirm row replaces it.
                    if (!confirmClear) {
                        SettingButton(Icons.Filled.Delete, "Очистить историю", {
                            // Both flags are set in the same click, so the effect restarted by the
                            // confirmClear change receives the pending flag already raised.
                            clearFocusPending = true
                            confirmClear = true
                        }, onOpenMenu, Modifier.focusRequester(clearHistoryFocus))
                    } else {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Carries clearConfirmFocus, which the focus effect can target once
                            // this row has been composed.
                            SettingButton(Icons.Filled.Delete, "Подтвердить", {
                                // History is cleared off the click handler, on the device and on the
                                // server. The success text and the return to the single button
                                // (focus goes back to it through the effect above) follow only after
                                // the clear returns.
                                scope.launch {
                                    clearWatchHistory(historyRepo, context, historyClearedState, confirmClearState)
                                }
                            }, onOpenMenu, Modifier.focusRequester(clearConfirmFocus))
                                    // Cancel only flips confirmClear back and leaves the pending
                                    // flag as it is; the keyed effect still runs for this change.
                                    SettingButton(Icons.Filled.Check, "Отмена", { confirmClear = false })
                        }
                    }
                }

                // The version label is a fixed string, not read from the package.
                SettingSection("О приложении") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Info, null, Modifier.size(20.dp), ink.content.copy(alpha = 0.6f))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "Syreno TV 1.0.0",
                            color = ink.content.copy(alpha = 0.7f), fontSize = 15.sp,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // Ручная проверка обновлений и её результат.
                    val updateState by UpdateManager.state.collectAsState()
                    // updateState comes from UpdateManager, not from this screen, so the status
                    // text also reflects a check started elsewhere.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SettingButton(
                            Icons.Filled.SystemUpdate, "Проверить обновления",
                            onClick = { UpdateManager.check(context, true) },
                            onOpenMenu = onOpenMenu,
                        )
                        Spacer(Modifier.width(16.dp))
                        // Any state other than Checking, UpToDate or Failed yields an empty
                        // string, and a Failed state that still carries info also yields "", so
                        // the Text stays in the row but shows nothing.
                        val status = when (val s = updateState) {
                            is UpdateState.Checking -> "Проверяем…"
                            is UpdateState.UpToDate -> "У вас последняя версия"
                            // Заголовок ошибки показывается, только если нет найденной версии.
                            is UpdateState.Failed -> if (s.info == null) s.error.title else ""
                            else -> ""
                        }
                        Text(status, color = ink.content.copy(alpha = 0.7f), fontSize = 15.sp)
                    }
                }

                SettingSection("Аккаунт") {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Logout runs in the screen's scope; this screen itself does not navigate
                        // afterwards.
                        SettingButton(Icons.Filled.ExitToApp, "Выйти", { scope.launch { performLogout(authRepository) } }, onOpenMenu)
                        // Opens the delete dialog only; the repository is used inside that dialog.
                        SettingButton(Icons.Filled.PersonRemove, "Удалить аккаунт", { deleteAccountOpen = true })
                    }
                }
                // The dialog gets the same authRepository and clears deleteAccountOpen on dismiss.
                if (deleteAccountOpen) {
                    com.dalvatec.app.ui.settings.DeleteAccountDialog(
                        authRepository = authRepository,
                        onDismiss = { deleteAccountOpen = false },
                    )
                }

                // Сообщение о результате очистки истории, через время скрывается.
                historyCleared?.let { msg ->
                    Text(msg, modifier = Modifier.padding(top = 8.dp), color = Color(0xFF4CAF50), fontSize = 14.sp)
                    // The timer is keyed on the message text. Setting the same text again while it
                    // is shown does not restart the two seconds.
                    LaunchedEffect(msg) { clearStatusAfterDelay(historyClearedState) }
                }

                // Leaves 48dp of empty space after the last item inside the scrolling column.
                Spacer(Modifier.height(48.dp))
            }
        }
    }
    }
}

/**
 * Draws a faded section title above the caller's content, spaced 8dp apart.
 */
@Composable
private fun SettingSection(title: String, content: @Composable () -> Unit) {
    Column {
        Text(title, color = ink.content.copy(alpha = 0.5f), fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(bottom = 8.dp))
        content()
    }
}

// В фокусе и при нажатии кнопки красные с белым содержимым.
@Composable
private fun settingsColors(
    container: Color = ink.card,
    content: Color = ink.content,
): ButtonColors = ButtonDefaults.colors(
    containerColor = container, contentColor = content, focusedContainerColor = DalvaTecRed, focusedContentColor = Color.White,
    pressedContainerColor = DalvaTecRedPressed,
    pressedContentColor = Color.White,
)

/**
 * При получении фокуса записывает кнопку в [LocalMenuReturn]; если задан [onOpenMenu],
 * нажатие ВЛЕВО открывает левое меню.
 */
@Composable
private fun Modifier.leftOpensMenu(onOpenMenu: (() -> Unit)?): Modifier {
    // The target state is read from the nearest CompositionLocalProvider; null when the screen was
    // given no lastCardRequester.
    val menuReturn = LocalMenuReturn.current
    // Each button keeps its own remembered requester, so the object written into menuReturn stays
    // the same across recompositions and can later focus this exact button.
    val myRequester = remember { FocusRequester() }
    // The requester is attached before onFocusChanged, so the callback observes focus of the node
    // this requester controls.
    val pickHere = this.focusRequester(myRequester).onFocusChanged {
        if (it.isFocused && menuReturn != null) menuReturn.value = myRequester
    }
    // Without a menu callback the button only records itself and keys move focus normally.
    if (onOpenMenu == null) return pickHere
    return pickHere.onPreviewKeyEvent {
        // Only KeyDown of Left is consumed; returning true keeps the focus system from moving
        // left, while the matching KeyUp and all other keys pass through.
        if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionLeft) { onOpenMenu(); true } else false
    }
}

/**
 * Ряд кнопок-вариантов; выбранный вариант отмечен галочкой и жирным текстом.
 * [firstModifier] и [onOpenMenu] применяются только к первой кнопке.
 */
@Composable
private fun OptionPicker(
    options: List<Pair<String, String>>, // (ключ, подпись)
    current: String,
    onSelected: (String) -> Unit, // получает ключ варианта
    firstModifier: Modifier = Modifier,
    onOpenMenu: (() -> Unit)? = null,
) {
    // Options are drawn in list order, each as a 48dp-high button spaced 8dp apart.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each pair is destructured into the stored key, compared with current, and the visible
        // label.
        options.forEachIndexed { index, (id, title) ->
            val selected = id == current
            // Only index 0 gets firstModifier and onOpenMenu; the other options get null, so Left
            // moves between options instead of opening the menu.
            val isFirst = index == 0
            // The selected option uses ink.raised as its resting container and the rest use
            // ink.card; focused and pressed colours are the same for all.
            Button(
                onClick = { onSelected(id) },
                modifier = Modifier.height(48.dp).then(if (isFirst) firstModifier else Modifier).leftOpensMenu(if (isFirst) onOpenMenu else null),
                shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
                scale = ButtonDefaults.scale(focusedScale = 1.0f, pressedScale = 0.95f),
                colors = settingsColors(if (selected) ink.raised else ink.card),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 0.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxHeight(), horizontalArrangement = Arrangement.Center) {
                    // The check icon and its spacer are added only to the selected option, so it
                    // is wider than the others.
                    if (selected) {
                        Icon(Icons.Filled.Check, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                    }
                    // Color.Unspecified lets the text follow the button's content colour, turning
                    // white on focus and press through settingsColors.
                    Text(title, color = Color.Unspecified, fontSize = 15.sp, lineHeight = 15.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
    }
}

/**
 * Кнопка-переключатель «Включено/Выключено».
 */
@Composable
private fun ToggleSwitch(
    enabled: Boolean,
    onToggle: (Boolean) -> Unit,
    onOpenMenu: (() -> Unit)? = null,
) {
    // A click reports the opposite of the current value, e.g. enabled true calls onToggle(false);
    // the displayed state changes only when the caller passes a new enabled.
    Button(
        onClick = { onToggle(!enabled) },
        modifier = Modifier.height(48.dp).leftOpensMenu(onOpenMenu),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
        scale = ButtonDefaults.scale(focusedScale = 1.0f, pressedScale = 0.95f),
        // Включено — зелёная кнопка с белым содержимым.
        colors = if (enabled) {
            // When on, the resting container is green with white content; focus and press still
            // switch to the red colours.
            settingsColors(container = Color(0xFF3F7A45), content = Color.White)
        } else {
            // When off, the default card and content colours are used.
            settingsColors()
        },
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 0.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxHeight(), horizontalArrangement = Arrangement.Center) {
            // Icon and label both follow enabled: check with "Включено", cross with "Выключено".
            Icon(if (enabled) Icons.Filled.Check else Icons.Filled.Close, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(if (enabled) "Включено" else "Выключено", color = Color.Unspecified, fontSize = 15.sp, lineHeight = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * The caller's modifier comes first and height plus leftOpensMenu are appended, so a
 * focusRequester passed in (entryFocus, clearHistoryFocus, clearConfirmFocus) sits on the same
 * button as the one leftOpensMenu adds.
 */
@Composable
private fun SettingButton(icon: ImageVector, title: String, onClick: () -> Unit, onOpenMenu: (() -> Unit)? = null, modifier: Modifier = Modifier) {
        Button(
        onClick = onClick,
        modifier = modifier.height(48.dp).leftOpensMenu(onOpenMenu),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
        scale = ButtonDefaults.scale(focusedScale = 1.0f, pressedScale = 0.95f),
        colors = settingsColors(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 0.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxHeight(), horizontalArrangement = Arrangement.Center) {
            // The icon is 20dp here, larger than the 18dp icons in the picker and toggle.
            Icon(icon, null, Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            // As in the picker, Unspecified colour makes the label take the button's content
            // colour.
            Text(title, color = Color.Unspecified, fontSize = 15.sp, lineHeight = 15.sp, fontWeight = FontWeight.Medium)
        }
    }
}
