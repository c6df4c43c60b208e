/*
 * Hosts the app's whole Compose UI and turns Android lifecycle events into state for it. Push and
 * call-notification intents arrive in onCreate and onNewIntent. They become either the pushOpen
 * state, which a composition effect applies as navigation, or direct calls into the call graph.
 * The composition collects sign-in, call and voice flows from the application graph, picks one
 * screen by a string route key, and animates between routes by screen depth. Picture-in-picture
 * starts from onUserLeaveHint and swaps the whole UI for a voice-only view through inPip.
 * Permission prompts run only after sign-in.
 */
package ru.garveto.next

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garveto.next.call.CallService
import ru.garveto.next.ui.CallScreen
import ru.garveto.next.ui.ChatListScreen
import ru.garveto.next.ui.ChatScreen
import ru.garveto.next.ui.GarvetoTheme
import ru.garveto.next.ui.LoginScreen
import ru.garveto.next.ui.MobileCallBar
import ru.garveto.next.ui.OverlayHost
import ru.garveto.next.ui.Palette
import ru.garveto.next.ui.SearchScreen
import ru.garveto.next.ui.SettingsScreen
import ru.garveto.next.ui.ThemeClock
import ru.garveto.next.ui.ThemeState
import ru.garveto.next.ui.VoiceFloatingWindow

/**
 * Lifecycle callbacks write the two state fields below and the composition reads them. All other
 * data comes from the application's graph.
 */
class MainActivity : ComponentActivity() {

    // Читается во время композиции, запись — в callback’е → смена режима
    // перерисовывает экран.
    val inPip = mutableStateOf(false)

    // id беседы из интента (open_conversation_id): открываем её сразу, а не список.
    val pushOpen = androidx.compose.runtime.mutableStateOf<String?>(null)

    /**
     * Handles intents that reach an activity that is already running. pushOpen changes only when
     * the extra is present, so a relaunch without it keeps the current screen. The LaunchedEffect
     * keyed on pushOpen applies the id and then clears it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleCallIntent(intent)
        intent.getStringExtra("open_conversation_id")?.let { pushOpen.value = it }
    }

    /**
     * Android calls this when the user chooses to leave, for example with the home button. It is
     * not called for every move to the background.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Уход из приложения при активном голосовом в плавающем окне → картинка-в-картинке.
        // Иначе — обычное свёртывание.
        val c = (application as GarvetoApp).graph
        // Both conditions must hold: the floating voice window is shown and a voice session
        // exists. With no session, a floating flag alone does not start picture-in-picture.
        if (c.voice.floating.value && c.voice.state.value != null) {
            // Any exception from entering picture-in-picture is dropped, for example when the
            // device does not allow it. The activity then simply goes to the background.
            runCatching {
                // Rational(3, 4) is width over height, so the picture-in-picture window is
                // portrait.
                enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(3, 4)).build())
            }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // This write recomposes the UI, and the composition then shows only VoicePipContent until
        // the mode ends.
        inPip.value = isInPictureInPictureMode
    }

    /**
     * Intent handling and edge-to-edge setup run before super.onCreate and setContent. The first
     * composition therefore already sees pushOpen and the lock-screen flags.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Холодный старт с push: id беседы уже в этом intent — применить до setContent. A recreated
        // activity keeps the same intent, and its restored screen wins.
        if (savedInstanceState == null) intent?.getStringExtra("open_conversation_id")?.let { pushOpen.value = it }
        // Runs on every onCreate, unlike the push extra above, so the call actions are handled
        // whether or not state was restored.
        handleCallIntent(intent)
        // Both bars use the dark style on a transparent background, which gives light icons. The
        // theme effect below then overrides icon appearance to follow the theme.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        ru.garveto.next.diag.FrameStats.attach(this)

        val graph = (application as GarvetoApp).graph
        setContent {
            GarvetoTheme {
                // Светлые иконки статус-бара и nav bar — вслед за темой.
                ThemeClock()
                val light = ThemeState.light
                // Keyed on the theme flag, so the insets controller is updated only when the theme
                // flips. A light theme sets isAppearanceLight to true, which makes the bar icons
                // dark.
                androidx.compose.runtime.LaunchedEffect(light) {
                    val ic = androidx.core.view.WindowCompat.getInsetsController(window, window.decorView)
                    ic.isAppearanceLightStatusBars = light
                    ic.isAppearanceLightNavigationBars = light
                }
                // collectAsStateWithLifecycle collects only while the lifecycle is at least
                // STARTED. Below that it holds the last value.
                val signedIn by graph.signedIn.collectAsStateWithLifecycle()
                val call by graph.calls.call.collectAsStateWithLifecycle()
                // Тост «… сейчас в сети», если приложение на переднем плане и такие
                // оповещения включены.
                val ctx = androidx.compose.ui.platform.LocalContext.current
                // Keyed on Unit, so one collector lives as long as this composition. Alerts are
                // still consumed while in the background, but a toast is shown only when chats
                // report foreground and the preference is on.
                androidx.compose.runtime.LaunchedEffect(Unit) {
                    graph.chats.presenceAlerts.collect { name ->
                        if (graph.chats.foreground
                            && ru.garveto.next.ui.PresenceAlertsPref.enabled(ctx)
                        ) {
                            android.widget.Toast
                                .makeText(ctx, ("$name сейчас в сети"), android.widget.Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                }
                // Навигация: открытая беседа, поиск, настройки. id из push открывает
                // беседу и закрывает поиск и настройки.
                val openChat = rememberSaveable { mutableStateOf<String?>(null) }
                // rememberSaveable keeps these flags and openChat across configuration changes and
                // activity recreation.
                var searching by rememberSaveable { mutableStateOf(false) }
                var settings by rememberSaveable { mutableStateOf(false) }
                // Each id is applied once. It opens the chat, closes search and settings, and then
                // resets pushOpen to null. That reset restarts the effect with null, which does
                // nothing.
                androidx.compose.runtime.LaunchedEffect(pushOpen.value) {
                    pushOpen.value?.let {
                        openChat.value = it
                        searching = false
                        settings = false
                        pushOpen.value = null
                    }
                }

                // Пока идёт звонок — поверх блокировки и с включением экрана. При
                // завершении гасим обратно.
                androidx.compose.runtime.LaunchedEffect(call != null) {
                    // Keyed on the boolean rather than the call object, so only the start and end
                    // of a call toggle the flags. The end also clears flags set earlier by
                    // handleCallIntent.
                    showOverLockScreen(call != null)
                }

                // Runs its prompts only once signedIn becomes true.
                AskNotificationsOnce(signedIn)

                // В картинке-в-картинке — только голосовое, без навигации/экранов.
                if (inPip.value) {
                    // The early return skips the navigation, call screen and overlays. The states
                    // collected above stay active.
                    ru.garveto.next.ui.VoicePipContent(graph)
                    return@GarvetoTheme
                }

                androidx.compose.foundation.layout.Box {
                // Во время голосового (без звонка) над экранами — MobileCallBar.
                val voiceState by graph.voice.state.collectAsStateWithLifecycle()
                // The call bar shows for a live voice session when no call is on screen. An active
                // call hides the bar, because CallScreen covers everything.
                val inCall = signedIn && voiceState != null && call == null

                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.fillMaxSize(),
                ) {
                    if (inCall) {
                        // Tapping the bar clears search and settings before opening the
                        // conversation, so the route key below resolves to that chat.
                        MobileCallBar(graph) { id ->
                            searching = false; settings = false
                            openChat.value = id
                        }
                    }
                    // С полосой звонка верхний inset статус-бара экранам ниже не отдаём.
                    androidx.compose.foundation.layout.Box(
                        modifier = Modifier
                            .weight(1f)
                            .then(
                                if (inCall) Modifier.consumeWindowInsets(
                                    androidx.compose.foundation.layout.WindowInsets.statusBars
                                ) else Modifier
                            ),
                    ) {
                    // Ключ экрана: логин, беседа, поиск, настройки или список.
                    val routeKey = when {
                        // Checks run in priority order. Signed in with openChat "42" and searching
                        // true gives "chat:42", because an open chat outranks search and settings.
                        // Signing out always wins with "login".
                        !signedIn -> "login"
                        openChat.value != null -> "chat:${openChat.value}"
                        searching -> "search"
                        settings -> "settings"
                        else -> "list"
                    }
                    // The route key is the animation target, so switching from "chat:a" to
                    // "chat:b" also animates. Both have depth 2, and since 2 >= 2 this counts as a
                    // forward move.
                    AnimatedContent(
                        targetState = routeKey,
                        // Вход в логин и выход из него — плавное появление; иначе
                        // направление сдвига зависит от глубины экрана.
                        transitionSpec = {
                            val ease = androidx.compose.animation.core.tween<androidx.compose.ui.unit.IntOffset>(
                                durationMillis = 280,
                                easing = androidx.compose.animation.core.FastOutSlowInEasing,
                            )
                            val fade = androidx.compose.animation.core.tween<Float>(
                                durationMillis = 280,
                                easing = androidx.compose.animation.core.FastOutSlowInEasing,
                            )
                            if (initialState == "login" || targetState == "login") {
                                // Transitions into or out of login are plain fades: 220 ms in and
                                // 180 ms out, with no slide and no depth check.
                                androidx.compose.animation.fadeIn(
                                    androidx.compose.animation.core.tween(220), initialAlpha = 0f
                                ) togetherWith androidx.compose.animation.fadeOut(
                                    androidx.compose.animation.core.tween(180), targetAlpha = 0f
                                )
                            } else if (screenDepth(targetState) >= screenDepth(initialState)) {
                                // вглубь: новый въезжает справа, прежний отъезжает
                                // влево с полупрозрачностью; новый — сверху.
                                (androidx.compose.animation.slideInHorizontally(ease) { it } togetherWith
                                    (androidx.compose.animation.slideOutHorizontally(ease) { -it / 4 } +
                                        androidx.compose.animation.fadeOut(fade, targetAlpha = 0.5f))
                                ).apply { targetContentZIndex = 1f }
                            } else {
                                // назад: прежний экран уезжает вправо
                                ((androidx.compose.animation.slideInHorizontally(ease) { -it / 4 } +
                                    androidx.compose.animation.fadeIn(fade, initialAlpha = 0.5f))
                                    togetherWith androidx.compose.animation.slideOutHorizontally(ease) { it }
                                ).apply { targetContentZIndex = -1f }
                            }
                        },
                        label = "screen",
                    ) { key ->
                        // Каждый экран — на полный размер с фоном палитры.
                        androidx.compose.foundation.layout.Box(modifier = Modifier.fillMaxSize().background(Palette.bg)) {
                        // The key decides the screen; a chat key carries the conversation id after
                        // its prefix.
                        when {
                            key == "login" -> LoginScreen(graph)
                            key.startsWith("chat:") -> {
                                // Closing the chat only clears openChat. The route then falls back
                                // to settings if that flag is still set, otherwise to the list.
                                val id = key.removePrefix("chat:")
                                ChatScreen(graph, id) { openChat.value = null }
                            }
                            // onOpen clears searching before opening the chat, so closing that
                            // chat returns to the list, not to search.
                            key == "search" -> SearchScreen(
                                graph,
                                onOpen = { searching = false; openChat.value = it },
                                onClose = { searching = false },
                            )
                            // Opening settings from the list and closing it only toggles the flag.
                            // Any open chat still outranks it in the route key.
                            key == "settings" -> SettingsScreen(graph) { settings = false }
                            else -> ChatListScreen(
                                graph,
                                onOpen = { openChat.value = it },
                                onSearch = { searching = true },
                                onSettings = { settings = true },
                            )
                        }

                        }
                    }
                    }
                }

                // Экран звонка — поверх навигации.
                if (call != null && signedIn) {
                    // It is drawn after the navigation column inside the same Box, so it sits
                    // above every screen.
                    CallScreen(graph)
                }

                // Плавающее окно голосового; закрытие снимает флаг floating.
                if (signedIn) {
                    val floating by graph.voice.floating.collectAsStateWithLifecycle()
                    if (floating) {
                        // The close callback turns off the graph's floating flag. The collected
                        // state then removes the window, and onUserLeaveHint stops entering
                        // picture-in-picture.
                        VoiceFloatingWindow(graph) { graph.voice.setFloating(false) }
                    }
                }

                // Окно просмотра трансляции.
                if (signedIn) ru.garveto.next.ui.StreamViewer(graph)
                // Оверлеи — поверх всего остального.
                OverlayHost.Render()
                }
            }
        }
    }

    /** Интенты уведомления о звонке: «Ответить» — показать окно поверх блокировки и
        принять звонок; открытие звонка — только показать поверх блокировки. */
    private fun handleCallIntent(intent: Intent?) {
        // Only the two call actions are handled. Other actions and a null intent do nothing.
        when (intent?.action) {
            CallService.ACTION_ANSWER -> {
                // The window is made visible over the lock screen before the call is accepted, so
                // answering from a locked device shows the call UI.
                showOverLockScreen(true)
                (application as GarvetoApp).graph.calls.accept()
            }
            CallService.ACTION_OPEN_CALL -> {
                showOverLockScreen(true)
            }
        }
    }

    /** Android 14+ (api 34): если полноэкранные уведомления приложению не разрешены —
     *  один раз открыть их настройку. */
    fun askFullScreenCalls() {
        // canUseFullScreenIntent exists only from API 34. Earlier versions return here without
        // asking.
        if (android.os.Build.VERSION.SDK_INT < 34) return
        val nm = getSystemService(android.app.NotificationManager::class.java)!!
        if (nm.canUseFullScreenIntent()) return
        val asked = getSharedPreferences("push", MODE_PRIVATE)
        // The flag is saved before the settings screen opens. The prompt is therefore never
        // repeated, even if the user declines or the launch fails.
        if (asked.getBoolean("asked_full_screen", false)) return
        asked.edit().putBoolean("asked_full_screen", true).apply()
        // If no activity handles this settings action, the exception is dropped and nothing is
        // shown.
        runCatching {
            startActivity(
                Intent(
                    android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:$packageName"),
                )
            )
        }
    }

    /** Показать окно поверх экрана блокировки и включить экран (api 27+). */
    fun showOverLockScreen(on: Boolean) {
        // Below API 27 these window methods are unavailable, and nothing is changed here.
        if (android.os.Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(on)
            setTurnScreenOn(on)
        }
    }

    /** Android 13+: после входа запросить разрешение на уведомления, затем —
     *  полноэкранные уведомления. */
    @Composable
    fun AskNotificationsOnce(signedIn: Boolean) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older devices skip both
        // prompts, including the full-screen check.
        if (android.os.Build.VERSION.SDK_INT < 33) return
        // The result callback ignores whether permission was granted. It moves on to the
        // full-screen prompt either way.
        val launcher = androidx.activity.compose.rememberLauncherForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
        ) { askFullScreenCalls() }
        // Keyed on signedIn, so the check runs again each time the user signs in. While permission
        // is missing, every sign-in launches the request again.
        androidx.compose.runtime.LaunchedEffect(signedIn) {
            if (!signedIn) return@LaunchedEffect
            val granted = androidx.core.content.ContextCompat.checkSelfPermission(
                this@MainActivity, android.Manifest.permission.POST_NOTIFICATIONS
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            // If permission is already granted, the request is skipped and the flow goes straight
            // to the one-time full-screen prompt.
            if (!granted) launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            else askFullScreenCalls()
        }
    }

    /** Глубина экрана для направления перехода: растёт список → поиск/настройки →
        беседа. Логин — ниже всех, для него переход другой. */
    private fun screenDepth(key: String): Int = when (key) {
        "login" -> -1
        "list" -> 0
        "search", "settings" -> 1
        else -> 2 // chat:*
    }

}
