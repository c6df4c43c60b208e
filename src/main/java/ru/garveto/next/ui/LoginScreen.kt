/*
 * Renders the sign-in card: login and password fields, a tab row, and a password-reset panel that
 * fetches a captcha and asks the server to mail a reset link. LoginScreen keeps its state in
 * MutableState holders and passes the login-related holders whole, not as delegated values, to the
 * keyboard and button action factories, so the submit logic at the end of the file can read and
 * write them from a coroutine. A login goes through loginScreenSubmit, which sets busy and
 * loading, calls graph.login, then writes the error or clears the password. Loading turning false
 * with an error set is what reveals the reset button. The busy flag is shared by login and reset,
 * so only one request of either kind runs at a time.
 */
package ru.garveto.next.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garveto.next.AppGraph
import ru.garveto.next.data.ApiException

/**
 * graph.api backs the captcha and reset requests here, while graph.login is reached only through
 * the submit helpers at the bottom of the file.
 */
@Composable
fun LoginScreen(graph: AppGraph) {
    // Login text, the reset panel flags and the reset email use rememberSaveable and survive
    // activity recreation; password, busy, error and captcha use plain remember and start over.
    val loginState = rememberSaveable { mutableStateOf("") }
    var login by loginState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    // Both loginScreenSubmit and requestReset check busy before starting and set it, so a reset
    // cannot begin while a login runs and vice versa.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Идёт именно вход (busy делит и запрос сброса); итог последнего входа с клавиатуры.
    val loadingState = remember { mutableStateOf(false) }
    val resultState = remember { mutableStateOf<AppSession?>(null) }
    // Set only by the effect below and never reset, so once revealed the reset button stays
    // reachable after the panel closes.
    var showResetButton by rememberSaveable { mutableStateOf(false) }
    var resetOpen by rememberSaveable { mutableStateOf(false) }
    var resetEmail by rememberSaveable { mutableStateOf("") }
    // The first element is passed to requestPasswordReset together with the answer and the second
    // is shown as the question; null while a fetch is pending or after it failed.
    var captcha by remember { mutableStateOf<Pair<String, String>?>(null) }
    var captchaAnswer by remember { mutableStateOf("") }
    var resetMessage by remember { mutableStateOf<String?>(null) }
    // Second element of the reset result; when non-null a button appears that hands it to an
    // ACTION_VIEW intent.
    var resetDebugUrl by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val density = LocalDensity.current
    // Drives the card's fade-in and slide; the Unit key never changes, so it animates from 0 to 1
    // once per entry into composition.
    val enter = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        enter.animateTo(1f, tween(AuthTokens.ENTER_MS, easing = AuthTokens.ENTER_EASING))
    }

    // Вход закончился ошибкой — показать «Забыли пароль?».
    LaunchedEffect(loadingState.value) {
        // The effect reruns only when loadingState changes, and submit writes the error before
        // flipping loading to false, so a failed login is seen here. Validation errors never touch
        // loading and do not reveal the button; the first run has loading false and error null and
        // does nothing.
        if (!loadingState.value && error != null) {
            showResetButton = true
            if (login.contains("@") && resetEmail.isBlank()) {
                resetEmail = login.trim()
            }
        }
    }

    // Clearing the answer and the captcha first makes the question fall back to the loading text
    // and drops an answer typed for the previous captcha. A failure writes to the shared error
    // line, with a fixed message when the exception is not an ApiException.
    fun loadCaptcha() {
        scope.launch {
            captchaAnswer = ""
            captcha = null
            runCatching { graph.api.passwordResetCaptcha() }
                .onSuccess { captcha = it }
                .onFailure {
                    error = (it as? ApiException)?.message
                        ?: "Не удалось загрузить капчу"
                }
        }
    }

    // Checks run in the order email, answer, captcha, and the first failing one sets its message
    // and returns without a request, so with both email and answer empty only the email message
    // shows.
    fun requestReset() {
        if (busy) return
        val email = resetEmail.trim()
        // A local copy is needed because captcha is a delegated property that cannot be smart-cast
        // after the null check; it also pins the captcha in use while a refresh may null the
        // field.
        val currentCaptcha = captcha
        if (email.isEmpty()) {
            error = "Введите email для сброса пароля"
            return
        }
        if (captchaAnswer.isBlank()) {
            error = "Введите ответ на капчу"
            return
        }
        if (currentCaptcha == null) {
            error = "Капча ещё не загрузилась"
            return
        }
        // Old message and link are cleared up front so a failing retry does not leave an earlier
        // success on screen.
        busy = true
        error = null
        resetMessage = null
        resetDebugUrl = null
        scope.launch {
            try {
                val result = graph.api.requestPasswordReset(
                    email,
                    currentCaptcha.first,
                    captchaAnswer.trim(),
                )
                resetMessage = result.first
                resetDebugUrl = result.second
                // Closing the panel on success brings the reset button back, because
                // showResetButton is still true.
                resetOpen = false
            } catch (e: Exception) {
                error = (e as? ApiException)?.message
                    ?: "Не удалось отправить письмо"
                // A failed attempt fetches a fresh captcha, which also clears the typed answer.
                loadCaptcha()
            } finally {
                // Runs on success and failure alike, so the buttons are usable again whatever the
                // request did.
                busy = false
            }
        }
    }

    // safeDrawingPadding and imePadding shrink the area the card fills, so it stays above system
    // bars and the keyboard while the background still covers the whole screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .drawBehind {
                drawRect(
                    Brush.verticalGradient(
                        0f to Color(0xFF050505),
                        0.52f to Color(0xFF020202),
                        1f to Color.Black,
                    ),
                )
                // Radii are given in dp and multiplied by the density: at density 2.75 the radius
                // 680 becomes 1870 px. The first glow's center sits 18% of the height above the
                // top edge, so only its lower part shows.
                val d = density.density
                drawRect(
                    Brush.radialGradient(
                        listOf(Color.White.copy(alpha = 0.075f), Color.Transparent),
                        center = Offset(size.width * 0.18f, size.height * -0.18f),
                        radius = 680f * d,
                    ),
                )
                drawRect(
                    Brush.radialGradient(
                        listOf(Color.White.copy(alpha = 0.043f), Color.Transparent),
                        center = Offset(size.width * 0.92f, size.height * 0.08f),
                        radius = 520f * d,
                    ),
                )
            }
            .safeDrawingPadding()
            .imePadding(),
    ) {
        // Order matters: graphicsLayer comes first so the animation moves the shadow, clip,
        // background and border together, and the final padding insets content inside the border.
        // The top highlight line stops 18 dp from each side, the same as the corner radius, so it
        // stays on the straight edge.
        Column(
            Modifier
                .padding(horizontal = 14.dp, vertical = 26.dp)
                .fillMaxSize()
                .graphicsLayer {
                    alpha = enter.value
                    // At enter 0.5 the card is half transparent and 5 dp below its final place; at
                    // 1 the offset is zero.
                    translationY = with(density) { 10.dp.toPx() } * (1f - enter.value)
                }
                .shadow(34.dp, RoundedCornerShape(18.dp), clip = false, ambientColor = Color.Black, spotColor = Color.Black)
                .clip(RoundedCornerShape(18.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(
                            AuthTokens.cardFrom,
                            AuthTokens.cardTo,
                        ),
                    ),
                )
                .border(1.dp, AuthTokens.cardBorder, RoundedCornerShape(18.dp))
                .drawBehind {
                    // тонкий блик по верхнему краю карточки
                    drawLine(
                        AuthTokens.cardInset,
                        Offset(18.dp.toPx(), 0.5f),
                        Offset(size.width - 18.dp.toPx(), 0.5f),
                        strokeWidth = 1f,
                    )
                }
                .padding(24.dp),
        ) {
            Text(
                "Garveto",
                style = TextStyle(
                    color = Color.White,
                    fontSize = 44.sp,
                    lineHeight = 44.sp,
                    fontWeight = FontWeight(760),
                    fontFamily = Sora,
                    letterSpacing = 1.76.sp,
                ),
            )

            Row(
                Modifier.padding(top = 12.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This tab marks the current screen, so its click does nothing.
                AuthPill("Вход", selected = true, modifier = Modifier.weight(1f), onClick = {})
                // Registration leaves the app through an ACTION_VIEW intent instead of opening
                // another screen.
                AuthPill("Регистрация", selected = false, modifier = Modifier.weight(1f), onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/")))
                })
            }

            Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The login is stored as typed; submit trims it only for its length check.
                AuthField(login, { login = it }, "Username или Email",
                    KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next))
                // Go on the password keyboard is handed the same state holders as the button plus
                // resultState.
                AuthField(password, { password = it }, "Password",
                    KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
                    KeyboardActions(onGo = LoginKeyboardGoAction(scope, loginState, passwordState, busyState, errorState, graph, loadingState, resultState)),
                    PasswordVisualTransformation())
                // While busy the label is empty, so AuthPill draws only the content slot, which is
                // given busyState.
                AuthPill(
                    if (busy) "" else "Войти",
                    selected = false,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = LoginButtonAction(loginState, passwordState, busyState, scope, errorState, loadingState, graph),
                    content = { LoginScreenBusyIndicator(busyState)() },
                )
            }

            // Appears after the first failed login and hides while the panel is open.
            if (showResetButton && !resetOpen) {
                // Opening the panel clears the old error and message and starts a captcha fetch.
                AuthPill(
                    "Забыли пароль?",
                    selected = false,
                    modifier = Modifier.padding(top = 10.dp).fillMaxWidth(),
                    onClick = {
                        error = null
                        resetMessage = null
                        resetOpen = true
                        loadCaptcha()
                    },
                )
            }

            if (resetOpen) {
                Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    AuthField(
                        resetEmail,
                        { resetEmail = it },
                        "Email для сброса",
                        KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                    )
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The placeholder also stays after a failed fetch, with the reason shown
                        // in the error line.
                        Text(
                            captcha?.second ?: "Загружаю капчу…",
                            Modifier.weight(1f),
                            color = AuthTokens.inputText,
                            fontSize = 14.sp,
                        )
                        AuthPill(
                            "Обновить капчу",
                            selected = false,
                            modifier = Modifier.width(140.dp),
                            onClick = { loadCaptcha() },
                        )
                    }
                    // take(32) truncates typed or pasted input to 32 characters; Go here submits
                    // the reset just like the button.
                    AuthField(
                        captchaAnswer,
                        { captchaAnswer = it.take(32) },
                        "Ответ на капчу",
                        KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Go),
                        KeyboardActions(onGo = { requestReset() }),
                    )
                    // Because busy is shared, this button and the login button both lose their
                    // labels while either request runs.
                    AuthPill(
                        if (busy) "" else "Отправить ссылку для сброса",
                        selected = false,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { requestReset() },
                        content = { LoginScreenBusyIndicator(busyState)() },
                    )
                    Text(
                        "На почту придет одноразовая ссылка. Если у вас не осталось устройства с локальным chat key, старые E2E-сообщения на новом устройстве могут остаться недоступны даже после смены пароля.",
                        color = Palette.muted,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    )
                }
            }

            // The message outlives the panel closing and is cleared only when the panel reopens or
            // another reset is sent.
            resetMessage?.let {
                Text(
                    "$it\nОткройте ссылку из письма, задайте новый пароль и войдите здесь.",
                    Modifier.padding(top = 12.dp),
                    color = AuthTokens.inputText,
                    fontSize = 14.sp,
                )
            }
            resetDebugUrl?.let {
                AuthPill(
                    "Открыть ссылку сброса",
                    selected = false,
                    modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
                    onClick = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
                    },
                )
            }

            // One error line serves validation, login, captcha and reset failures; whichever wrote
            // last is shown.
            error?.let { Text(it, Modifier.padding(top = 12.dp), color = Palette.danger, fontSize = 14.sp) }

            // Shown unconditionally, independent of any state above.
            Text(
                "Ключ шифрования личных чатов берётся из резервной копии на сервере тем же паролем или с другого вашего устройства. Новый ключ здесь не создаётся.",
                Modifier.padding(top = 18.dp),
                color = Palette.muted,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
    }
}

// Кнопка-вкладка: выбранная с акцентным градиентом, иначе «призрачная»
@Composable private fun AuthPill(
    text: String, selected: Boolean, modifier: Modifier = Modifier,
    onClick: () -> Unit, content: @Composable () -> Unit = {},
) {
    // Selected pills get the accent gradient and border, all others the ghost ones.
    val container = if (selected)
        Brush.verticalGradient(listOf(AuthTokens.tabActiveFrom, AuthTokens.tabActiveTo))
    else Brush.verticalGradient(listOf(AuthTokens.ghostFrom, AuthTokens.ghostTo))
    Box(
        modifier
            .height(38.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(container)
            .border(1.dp, if (selected) AuthTokens.tabActiveBorder else AuthTokens.ghostBorder, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // An empty text is how callers turn a pill into content only, as the busy buttons do.
        if (text.isNotEmpty()) {
            Text(
                text,
                style = TextStyle(
                    color = if (selected) Color.White else AuthTokens.ghostText,
                    fontSize = 14.sp,
                    fontFamily = AuthTokens.controlFont,
                ),
            )
        }
        // Drawn after the text, so inside the Box it is stacked above it when both are present.
        content()
    }
}

// Однострочное поле ввода; подсказка видна, пока значение пустое
@Composable private fun AuthField(
    value: String, onChange: (String) -> Unit, label: String,
    options: KeyboardOptions, actions: KeyboardActions = KeyboardActions.Default,
    transformation: VisualTransformation = VisualTransformation.None,
) {
    // The placeholder reuses this style with only its color changed, so hint and input line up.
    val style = TextStyle(color = AuthTokens.inputText, fontSize = 14.sp, fontFamily = AuthTokens.controlFont)
    Box(
        Modifier
            .fillMaxWidth()
            .height(38.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Brush.verticalGradient(listOf(AuthTokens.inputFrom, AuthTokens.inputTo)))
            .border(1.dp, AuthTokens.inputBorder, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The hint sits under the field in the Box and disappears on the first character; focus
        // alone does not hide it.
        if (value.isEmpty()) {
            Text(label, style = style.copy(color = AuthTokens.placeholder))
        }
        // singleLine keeps the text within the 38 dp box; with the default actions, Go does
        // nothing unless a caller passes a handler.
        BasicTextField(
            value = value, onValueChange = onChange,
            singleLine = true, textStyle = style,
            keyboardOptions = options, keyboardActions = actions,
            visualTransformation = transformation,
            cursorBrush = SolidColor(AuthTokens.inputText),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Итог входа, как его видит экран входа. */
typealias AppSession = AppGraph.LoginResult

/**
 * Plain read of the shared busy flag for callers that hold the MutableState rather than a
 * delegated property.
 */
internal fun loginScreenBusy(busy: MutableState<Boolean>): Boolean = busy.value

/** «Войти» с клавиатуры (Go в поле пароля). */
internal fun loginScreenKeyboardGo(
    scope: CoroutineScope, emailState: MutableState<String>, passwordState: MutableState<String>,
    busyState: MutableState<Boolean>, errorState: MutableState<String?>, graph: AppGraph,
    loadingState: MutableState<Boolean>, resultState: MutableState<AppSession?>,
    keyboardActionScope: KeyboardActionScope,
) = loginScreenSubmit(scope, emailState, passwordState, busyState, errorState, loadingState, graph, resultState)

/** «Войти» кнопкой. */
internal fun loginScreenButtonClick(
    emailState: MutableState<String>, passwordState: MutableState<String>, busyState: MutableState<Boolean>,
    scope: CoroutineScope, errorState: MutableState<String?>, loadingState: MutableState<Boolean>, graph: AppGraph,
) = loginScreenSubmit(scope, emailState, passwordState, busyState, errorState, loadingState, graph, null)

/** Вход с клавиатуры в версии с полями кода: сервер принимает только логин и пароль, код не уходит. */
internal fun loginScreenWithCodeKeyboardGo(
    scope: CoroutineScope, emailState: MutableState<String>, passwordState: MutableState<String>,
    busyState: MutableState<Boolean>, errorState: MutableState<String?>, codeState: MutableState<String>,
    loadingState: MutableState<Boolean>, resultState: MutableState<AppSession?>, graph: AppGraph,
    extraState: MutableState<String?>, keyboardActionScope: KeyboardActionScope,
) = loginScreenSubmit(scope, emailState, passwordState, busyState, errorState, loadingState, graph, resultState)

/**
 * Common path for every login entry point; resultState is null for the button, so only keyboard
 * submissions store their result.
 */
private fun loginScreenSubmit(
    scope: CoroutineScope, emailState: MutableState<String>, passwordState: MutableState<String>,
    busyState: MutableState<Boolean>, errorState: MutableState<String?>, loadingState: MutableState<Boolean>,
    graph: AppGraph, resultState: MutableState<AppSession?>?,
) {
    // Blocks a second submit, for example Go pressed while a login or a reset is still running.
    if (busyState.value) return
    val login = emailState.value
    val password = passwordState.value
    // Login length is checked after trim, password length as typed: " ab " trims to 2 characters
    // and is rejected, while eight spaces pass as a password. The untrimmed login is what gets
    // sent.
    if (login.trim().length >= 3 && password.length >= 8) {
        busyState.value = true
        // Only this function sets loading, so it marks a login in progress apart from reset's use
        // of busy.
        loadingState.value = true
        errorState.value = null
        scope.launch {
            val result = graph.login(login, password)
            // Busy is released before the result is handled, so the buttons unlock as soon as the
            // call returns.
            busyState.value = false
            if (result is AppGraph.LoginResult.Error) {
                errorState.value = result.message
            } else {
                // The password is cleared only on a result that is not an Error; after an error it
                // stays for a retry.
                passwordState.value = ""
            }
            resultState?.value = result
            // Set last, after the error, so the effect in LoginScreen sees the error when loading
            // turns false.
            loadingState.value = false
        }
    } else {
        // This path leaves loading untouched, so a validation failure does not reveal the reset
        // button.
        errorState.value = "Введите логин и пароль (не короче 8 символов)"
    }
}
