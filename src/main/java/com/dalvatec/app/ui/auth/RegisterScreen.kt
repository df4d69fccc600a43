/*
 * Registers an account in two steps, rendered as one composable tree. RegisterScreen keeps login,
 * email and password in local state. An on-screen keyboard writes into whichever field
 * focusedField selects. submit checks the fields and calls registerStart with the chosen
 * confirmation method. A successful start stores a PendingRegistration, and while it is non-null
 * ConfirmRegistration is drawn instead of the form. That step either takes a six-digit code sent
 * with registerCode, or shows a QR code for the Telegram link from qrBitmap and polls
 * registerStatus every two seconds until a user is returned.
 */
package com.dalvatec.app.ui.auth

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.data.repository.AuthRepository.PendingRegistration
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.common.ChipButton
import com.dalvatec.app.ui.common.ICON_BG_PADDING
import com.dalvatec.app.ui.common.headerHeight
import com.dalvatec.app.ui.common.screenGutter
import com.dalvatec.app.ui.navigation.HeaderBackButton
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.util.AppError
import com.dalvatec.app.util.isNetworkError
import com.dalvatec.app.util.isTv
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Регистрация аккаунта: логин, email и пароль вводятся с экранной клавиатуры,
 * затем подтверждение — через бота в Telegram (по QR-коду или ссылке) или кодом из письма.
 */
@Composable
fun RegisterScreen(
    authRepository: AuthRepository,
    onRegisterSuccess: () -> Unit,
    onSwitchToLogin: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // These values stay in remembered state while the confirmation step is shown, because
    // RegisterScreen keeps composing and only returns early. Clearing pending therefore brings
    // back the form with its fields still filled.
    var login by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // onChar, onBackspace and onSpace all branch on this index, so a value outside 0..2 makes the
    // keyboard write nowhere.
    var focusedField by remember { mutableStateOf(0) } // 0 login, 1 email, 2 password
    // Passed straight to TvKeyboard; onLayoutToggle resets it to false whenever the layout flips.
    var shift by remember { mutableStateOf(false) }
    var russian by remember { mutableStateOf(false) } // the keyboard starts on the Latin layout
    // Set by submit's checks or by a failed registerStart; among the form handlers, only onChar
    // clears it.
    var error by remember { mutableStateOf<String?>(null) }
    // Guards submit against starting a second registration while one request is in flight.
    var loading by remember { mutableStateOf(false) }
    // Доступные способы подтверждения: если их больше одного — даём выбор.
    // По умолчанию — Telegram.
    var methods by remember { mutableStateOf(listOf("telegram")) }
    // The method sent to registerStart; the chips can change it only when methods has more than
    // one entry.
    var method by remember { mutableStateOf("telegram") }
    LaunchedEffect(Unit) {
        // An empty list falls back to Telegram only, so methods.first() never runs on an empty
        // list. Example: a reply of ["email"] makes method "email" and hides the chip row, since
        // its size is 1.
        methods = authRepository.registerMethods().ifEmpty { listOf("telegram") }
        // Telegram остаётся выбранным, если доступен; иначе берём первый доступный способ.
        if ("telegram" !in methods) method = methods.first()
    }
    // Non-null switches the whole screen to the confirmation step; its onBack sets it back to
    // null.
    var pending by remember { mutableStateOf<PendingRegistration?>(null) }
    val scope = rememberCoroutineScope()

    // Shared requester handed to TvKeyboard as firstKeyFocus. It is requested on start, after a
    // field is clicked, and when focus leaves the header back button.
    val formFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // Waits one frame so the keyboard is composed and the requester attached; runCatching
        // absorbs the exception requestFocus throws when nothing is attached yet.
        withFrameNanos { }
        runCatching { formFocus.requestFocus() }
    }
    // Clicking a field moves focus onto it, so after 250 ms focus is sent back to the keyboard,
    // which then types into the newly selected field.
    fun focusKeyboardLater() {
        scope.launch {
            delay(250)
            runCatching { formFocus.requestFocus() }
        }
    }
    // Appends the key's text to the active field and clears any shown error.
    fun onChar(c: String) {
        when (focusedField) {
            0 -> login += c
            1 -> email += c
            2 -> password += c
        }
        error = null
    }
    // Removes the last character of the active field; an empty field is left as is.
    fun onBackspace() {
        when (focusedField) {
            0 -> if (login.isNotEmpty()) login = login.dropLast(1)
            1 -> if (email.isNotEmpty()) email = email.dropLast(1)
            2 -> if (password.isNotEmpty()) password = password.dropLast(1)
        }
    }
    // Appends a literal space. A field holding only spaces is still rejected by submit's isBlank
    // check.
    fun onSpace() {
        when (focusedField) {
            0 -> login += " "
            1 -> email += " "
            2 -> password += " "
        }
    }
    fun submit() {
        if (loading) return
        if (login.isBlank() || email.isBlank() || password.isBlank()) {
            error = "Заполните все поля"
            return
        }
        if (!email.contains("@") || !email.contains(".")) {
            error = "Введите корректный email"
            return
        }
        if (password.length < 6) {
            error = "Пароль минимум 6 символов"
            return
        }
        // Set before launching so a second submit from the button or the keyboard returns at once.
        loading = true
        scope.launch {
            // Returns a Result; loading is cleared whether it succeeds or fails.
            val result = authRepository.registerStart(login, email, password, method)
            loading = false
            // Storing the pending registration recomposes into ConfirmRegistration.
            result.onSuccess { pending = it }
             .onFailure {
                 // Network failures show the title from AppError.from; other failures show their
                 // own message, or a fixed fallback when it is null.
                 error = if (it.isNetworkError()) AppError.from(it).title
                 else it.message ?: "Ошибка регистрации"
             }
        }
    }

    // Шаг подтверждения — QR и ожидание бота (Telegram) или ввод кода из письма (email).
    pending?.let { p ->
        ConfirmRegistration(
            authRepository = authRepository,
            registration = p,
            email = email,
            onConfirmed = onRegisterSuccess,
            onBack = { pending = null },
            modifier = modifier,
        )
        // Returning here skips the form while confirmation is shown, yet the remembered state
        // above stays alive.
        return
    }

    // The form is split into three slots: fields and messages on top, action buttons at the
    // bottom, and the keyboard.
    KeyboardScreen(
        modifier = modifier,
        top = {
            Row(
                modifier = Modifier.height(headerHeight).offset(x = -ICON_BG_PADDING),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When focus leaves the back button toward the content, it is sent to the
                // keyboard's first key.
                HeaderBackButton(
                    onClick = onBack,
                    onExitToContent = { runCatching { formFocus.requestFocus() } },
                )
                Spacer(Modifier.width(16.dp))
                Text(
                    "Регистрация",
                    color = ink.content,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            AuthField(
                label = "Логин",
                value = login,
                active = focusedField == 0,
                masked = false,
                onClick = {
                    focusedField = 0
                    focusKeyboardLater()
                },
                modifier = Modifier.fillMaxWidth(),
            )
            AuthField(
                label = "Email",
                value = email,
                active = focusedField == 1,
                masked = false,
                onClick = {
                    focusedField = 1
                    focusKeyboardLater()
                },
                modifier = Modifier.fillMaxWidth(),
            )
            AuthField(
                label = "Пароль (мин. 6 символов)",
                value = password,
                active = focusedField == 2,
                masked = true,
                onClick = {
                    focusedField = 2
                    focusKeyboardLater()
                },
                modifier = Modifier.fillMaxWidth(),
            )
            if (methods.size > 1) {
                // Выбор способа подтверждения — только если доступно больше одного.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Подтвердить:",
                        color = ink.content.copy(alpha = 0.7f),
                        fontSize = 14.sp,
                    )
                    // Clicking a chip sets method, which also decides whether the email hint below
                    // is shown.
                    ChipButton("Telegram", method == "telegram", { method = "telegram" })
                    ChipButton("Код на email", method == "email", { method = "email" })
                }
            }
            if (method == "email") {
                // Shown only for the email method, whether it was picked by chip or by the
                // fallback in the first effect.
                Text(
                    "На почту придёт код — без него аккаунт не создаётся",
                    color = ink.content.copy(alpha = 0.55f),
                    fontSize = 13.sp,
                )
            }
            error?.let {
                Text(
                    it,
                    color = Color(0xFFFF5252),
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            if (loading) {
                Text(
                    "Проверяем…",
                    color = ink.content.copy(alpha = 0.7f),
                    fontSize = 14.sp,
                )
            }
        },
        bottom = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Runs the same submit as the keyboard's onSubmit, so both share the loading guard
                // and the checks.
                Button(
                    onClick = { submit() },
                    shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
                    colors = ButtonDefaults.colors(
                        containerColor = DalvaTecRed,
                        focusedContainerColor = Color(0xFFFF2030),
                    ),
                    content = continueLabel,
                )
                // Goes to login without clearing any of the entered fields.
                Button(
                    onClick = onSwitchToLogin,
                    shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
                    colors = ButtonDefaults.colors(
                        containerColor = ink.card,
                        focusedContainerColor = ink.content.copy(alpha = 0.25f),
                    ),
                    content = hasAccountLabel,
                )
            }
        },
        keyboard = {
            TvKeyboard(
                shift = shift,
                isRussian = russian,
                onChar = { onChar(it) },
                onBackspace = { onBackspace() },
                onSpace = { onSpace() },
                onSubmit = { submit() },
                onShiftToggle = { shift = !shift },
                onLayoutToggle = {
                    russian = !russian
                    shift = false
                },
                firstKeyFocus = formFocus,
            )
        },
    )
}

/** Подтверждение регистрации: ввод кода из письма (email) или QR-код и ожидание подтверждения в Telegram. */
@Composable
private fun ConfirmRegistration(
    authRepository: AuthRepository,
    registration: PendingRegistration,
    email: String,
    onConfirmed: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // Both branches need context: it is checked for TV and used to start the Telegram intent.
    val context = LocalContext.current
    // Computed once and then reused. It picks the instruction text and QR size, and decides
    // whether an open-link button exists.
    val tv = remember { isTv(context) }
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object so the same state can be handed to ResendCodeAction while this
    // screen reads and writes it through error.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Rebuilt only when a different registration arrives.
    val resend = remember(registration) { ResendCodeAction(authRepository, registration, errorState) }
    // Holds digits only and at most six, enforced by the keyboard's onChar.
    var code by remember { mutableStateOf("") }
    // Blocks a second registerCode call; it is reset only on failure.
    var busy by remember { mutableStateOf(false) }
    // Фокус экрана подтверждения — сразу на клавиатуру для ввода кода (email)
    // или на основную кнопку (telegram).
    val confirmFocus = remember { FocusRequester() }
    // Attached to the Confirm button in the email flow. In the Telegram flow it goes to the
    // open-link button on a phone, or to the edit button on TV.
    val primaryFocus = remember { FocusRequester() }
    // Системный «назад» возвращает к форме регистрации.
    BackHandler { onBack() }
    // Waits a frame for the requesters to attach. Email moves focus to the keyboard; Telegram
    // moves it to the main button.
    LaunchedEffect(Unit) {
        withFrameNanos { }
        runCatching { if (registration.method == "email") confirmFocus.requestFocus() else primaryFocus.requestFocus() }
    }
    // При регистрации через email код вводится вручную — авто-опроса статуса нет (проверка только
    // по вводу кода). Опрос registerStatus нужен только telegram-flow (узнать, что подтвердили в боте).
    LaunchedEffect(registration.token) {
        // Only the Telegram flow polls; the email flow waits for the typed code.
        if (registration.method != "telegram") return@LaunchedEffect
        // The first check comes two seconds after the token appears, then every two seconds.
        delay(2_000)
        while (true) {
            // Success with a null user means not yet confirmed and the loop continues. A non-null
            // user calls onConfirmed and ends the effect. A failure shows its message and ends
            // polling until the token changes.
            val status = authRepository.registerStatus(registration.token)
            status.onSuccess { user ->
                if (user != null) { onConfirmed(); return@LaunchedEffect }
            }.onFailure { error = it.message; return@LaunchedEffect }
            delay(2_000)
        }
    }

    // Shared by both branches; focus leaving its back button goes to primaryFocus.
    val header: @Composable () -> Unit = {
        Row(
            modifier = Modifier.height(headerHeight).offset(x = -ICON_BG_PADDING),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            HeaderBackButton(
                onClick = onBack,
                onExitToContent = { runCatching { primaryFocus.requestFocus() } },
            )
            Spacer(Modifier.width(16.dp))
            Text("Подтверждение", color = ink.content, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        }
    }

    // Email flow: code entry on a digit keyboard. The Telegram layout below is never reached for
    // this method.
    if (registration.method == "email") {
        KeyboardScreen(
            modifier = modifier,
            top = {
                header()
                Text(
                    "Мы отправили код на $email. Введите его — письма нет, проверьте «Спам».",
                    color = ink.content.copy(alpha = 0.8f),
                    fontSize = 15.sp,
                )
                AuthField(
                    label = "Код из письма",
                    value = code,
                    active = true,
                    masked = false,
                    onClick = {},
                    modifier = Modifier.fillMaxWidth(),
                )
                error?.let { Text(it, color = Color(0xFFFF5252), fontSize = 14.sp) }
            },
            bottom = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Clicks are ignored while busy or with fewer than six digits, the same rule
                    // as the keyboard's onSubmit.
                    Button(
                        onClick = {
                            if (busy || code.length < 6) return@Button
                            busy = true
                            scope.launch {
                                // Success hands control to onConfirmed; failure shows the message
                                // and clears busy so the code can be retried.
                                authRepository.registerCode(registration.token, code).onSuccess {
                                    onConfirmed()
                                }.onFailure { error = it.message; busy = false }
                            }
                        },
                        colors = ButtonDefaults.colors(
                            containerColor = DalvaTecRed,
                            focusedContainerColor = Color(0xFFFF2030),
                        ),
                        modifier = Modifier.focusRequester(primaryFocus),
                    ) { Text(if (busy) "Проверяем…" else "Подтвердить", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp) }
                    // Runs the resend with the launched coroutine's scope as its receiver
                    // argument; any error it reports reaches this screen through errorState.
                    Button(
                        onClick = { scope.launch { resend(this) } },
                        colors = ButtonDefaults.colors(
                            containerColor = ink.card,
                            focusedContainerColor = ink.content.copy(alpha = 0.25f),
                        ),
                        content = resendLabel,
                    )
                }
            },
            keyboard = {
                TvKeyboard(
                    shift = false,
                    isRussian = false,
                    onChar = { if (it.first().isDigit() && code.length < 6) { code += it; error = null } },
                    onBackspace = { code = code.dropLast(1) },
                    onSpace = {},
                    onSubmit = {
                        if (!busy && code.length >= 6) {
                            busy = true
                            scope.launch {
                                // Same call and result handling as the Confirm button, reached
                                // from the keyboard's submit key.
                                authRepository.registerCode(registration.token, code).onSuccess {
                                    onConfirmed()
                                }.onFailure { error = it.message; busy = false }
                            }
                        }
                    },
                    onShiftToggle = {},
                    onLayoutToggle = {},
                    firstKeyFocus = confirmFocus,
                )
            },
        )
        // Ends the email branch so the Telegram layout is not composed as well.
        return
    }

    // A missing link becomes an empty string, which is used both for the QR code and for the
    // intent URI.
    val tgLink = registration.tgLink.orEmpty()
    // Encoded once per link at 512×512 pixels; if encoding fails, qrBitmap returns null and no QR
    // box is drawn.
    val qr = remember(tgLink) { qrBitmap(tgLink, 512) }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = screenGutter, vertical = 0.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        header()

        Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.CenterVertically) {
            // The white rounded box with 12 dp padding supplies the light border, since qrBitmap
            // encodes with zero margin and transparent light modules.
            qr?.let {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White)
                        .padding(12.dp),
                ) { Image(it, "QR-код: бот Syreno в Telegram", Modifier.size(if (tv) 220.dp else 180.dp)) }
            }
            // Takes the remaining width so the instructions wrap beside the QR code.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.weight(1f)) {
                Text(
                    when {
                        // TV text asks for a phone scan; other devices are told to open the bot
                        // with the button below.
                        tv -> "Отсканируйте QR-код камерой телефона — откроется наш бот в Telegram. " +
                            "Нажмите там «Старт», и аккаунт будет создан."
                        else -> "Откройте нашего бота в Telegram и нажмите «Старт» — аккаунт будет создан."
                    },
                    color = ink.content, fontSize = 17.sp,
                )
                // Matches the polling effect, which calls onConfirmed without any user action.
                Text(
                    "Ждём подтверждения… Экран обновится сам.",
                    color = ink.content.copy(alpha = 0.6f), fontSize = 14.sp,
                )
                // Shows the poll failure message, or one written through errorState.
                error?.let { Text(it, color = Color(0xFFFF5252), fontSize = 14.sp) }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            if (!tv) {
                // Phone-only button; runCatching absorbs the exception startActivity throws when
                // no app handles the VIEW intent.
                Button(
                    onClick = {
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(tgLink))) }
                    },
                    colors = ButtonDefaults.colors(
                        containerColor = DalvaTecRed,
                        focusedContainerColor = Color(0xFFFF2030),
                    ),
                    modifier = Modifier.focusRequester(primaryFocus),
                    content = openTelegramLabel,
                )
            }
            // Calls onBack, which clears pending and returns to the filled form to edit the data.
            Button(
                onClick = onBack,
                colors = ButtonDefaults.colors(
                    containerColor = ink.card,
                    focusedContainerColor = ink.content.copy(alpha = 0.25f),
                ),
                modifier = if (tv) Modifier.focusRequester(primaryFocus) else Modifier,
                content = editDataLabel,
            )
        }
    }
}

/** QR-код в ImageBitmap через ZXing; null, если закодировать не удалось. */
private fun qrBitmap(text: String, px: Int): ImageBitmap? = runCatching {
    // MARGIN 0 drops ZXing's default quiet zone; the caller's padded white box provides it
    // instead.
    val matrix = QRCodeWriter().encode(
        text, BarcodeFormat.QR_CODE, px, px,
        mapOf(EncodeHintType.MARGIN to 0),
    )
    // Тёмные модули — чёрные, остальное прозрачное (фон задаёт контейнер).
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix[i % matrix.width, i / matrix.width]) 0xFF000000.toInt() else 0x00FFFFFF
    }
    // Pixels are laid out row by row, x = i % width and y = i / width, which matches what
    // createBitmap expects. Example: width 512, i = 1025 gives x = 1, y = 2.
    Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
}.getOrNull()
