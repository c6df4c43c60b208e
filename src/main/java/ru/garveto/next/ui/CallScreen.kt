/*
 * Draws the full-screen call UI from the call state that graph.calls exposes as a flow, and draws
 * nothing while that state is null. CallScreen stacks three layers: remote video, then a column of
 * status text, portrait and buttons, then the local camera preview. The call phase picks the
 * button area. Controls and AnswerAction check runtime permissions before they call into the call
 * manager, and launch a system permission request when a grant is missing. VideoSurface builds a
 * LiveKit TextureViewRenderer, registers it through initRenderer and attaches it to a track inside
 * a DisposableEffect, so the view and the track subscription are torn down together.
 */
package ru.garveto.next.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.delay
import ru.garveto.next.AppGraph
import ru.garveto.next.R
import ru.garveto.next.call.CallManager

@Composable
fun CallScreen(graph: AppGraph) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // screen recomposes only for emissions that arrive while it is visible.
    val call by graph.calls.call.collectAsStateWithLifecycle()
    // With no call in the flow the composable returns before emitting any layout, which leaves the
    // screen empty.
    val state = call ?: return
    // The empty handler consumes back presses, so the user can leave only through the reject or
    // hang-up buttons.
    BackHandler { }
    // Children of the Box draw in declaration order: remote video at the bottom, then the content
    // column, then the local preview on top of both.
    Box(Modifier.fillMaxSize().background(CallTokens.bg)) {
        state.remoteVideo?.let { track ->
            VideoSurface(graph, track, Modifier.fillMaxSize(), mirror = false)
        }
        Column(
            Modifier.fillMaxSize().safeDrawingPadding()
                .padding(start = 26.dp, top = 70.dp, end = 26.dp, bottom = 38.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                statusLine(state),
                Modifier.fillMaxWidth(),
                color = CallTokens.muted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.56.sp,
                textAlign = TextAlign.Center,
            )
            // The weights 0.38 and 0.72 split the leftover height between these two spacers. For
            // example, 0.38 / 1.10 ≈ 35% of the free space goes above the portrait block and about
            // 65% below it, so the block sits above centre.
            Spacer(Modifier.weight(0.38f))
            // The portrait, name and subtitle appear only when there is no remote video. Once
            // video arrives, only the status line overlays it.
            if (state.remoteVideo == null) {
                Portrait(graph, state)
                Text(state.peer.name, Modifier.fillMaxWidth().padding(top = 18.dp),
                    color = CallTokens.text, fontSize = 30.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center, maxLines = 2)
                Text(subtitle(state), Modifier.fillMaxWidth().padding(top = 8.dp),
                    color = CallTokens.muted, fontSize = 16.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.weight(0.72f))
            when (state.phase) {
                // An incoming call shows reject and answer side by side. The answer button handles
                // permissions before it accepts.
                CallManager.Phase.INCOMING -> Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    BigAction(false, "Отклонить") { graph.calls.reject() }
                    AnswerAction(graph, state)
                }
                // An ended call shows no buttons at all.
                CallManager.Phase.ENDED -> Unit
                else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Controls(graph, state)
                    Spacer(Modifier.height(24.dp))
                    BigAction(false, "Завершить") { graph.calls.hangup() }
                }
            }
        }
        val local = state.localVideo
        // The local preview needs both a track and the camera flag. It is mirrored only for the
        // front camera.
        if (local != null && state.cameraOn) {
            VideoSurface(graph, local, Modifier
                .align(Alignment.TopEnd)
                .safeDrawingPadding()
                .padding(16.dp)
                .size(width = 110.dp, height = 160.dp)
                .clip(RoundedCornerShape(14.dp))
                .border(1.dp, CallTokens.border, RoundedCornerShape(14.dp)), mirror = state.frontCamera)
        }
    }
}

/**
 * The when has no else branch, so the compiler requires a line for every Phase value. An incoming
 * call also names its type from call.video.
 */
private fun statusLine(call: CallManager.CallUi): String = when (call.phase) {
    CallManager.Phase.INCOMING -> "ВХОДЯЩИЙ " + if (call.video) "ВИДЕОЗВОНОК" else "АУДИОЗВОНОК"
    CallManager.Phase.DIALING -> "ОЖИДАНИЕ"
    CallManager.Phase.CONNECTING -> "СОЕДИНЕНИЕ"
    CallManager.Phase.ACTIVE -> "НА СВЯЗИ"
    CallManager.Phase.ENDED -> "ЗВОНОК ЗАВЕРШЁН"
}

@Composable
private fun subtitle(call: CallManager.CallUi): String {
    // Outside ACTIVE there is no timer. INCOMING shows fixed text, and every other phase shows
    // call.status as given.
    if (call.phase != CallManager.Phase.ACTIVE) return when (call.phase) {
        CallManager.Phase.INCOMING -> "Звонит…"
        else -> call.status
    }
    // tick holds the last sampled elapsed-realtime clock. The effect refreshes it every 500 ms and
    // restarts whenever activeSince changes, so the shown second lags by at most about half a
    // second.
    val tick = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    LaunchedEffect(call.activeSince) {
        while (true) {
            tick.longValue = SystemClock.elapsedRealtime()
            delay(500)
        }
    }
    // activeSince is asserted non-null in ACTIVE, and a negative difference is clamped to 0.
    // Example: a difference of 3 725 000 ms gives 3725 s, so h=1, m=2, s=5 and the text is
    // "1:02:05". At 65 s it is "1:05".
    val seconds = ((tick.longValue - call.activeSince!!) / 1000).coerceAtLeast(0)
    val h = seconds / 3600
    val m = seconds / 60 % 60
    val s = seconds % 60
    return if (h >= 1) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

@Composable
private fun Portrait(graph: AppGraph, call: CallManager.CallUi) {
    val beat = rememberInfiniteTransition(label = "rings")
    Box(Modifier.size(218.dp), contentAlignment = Alignment.Center) {
        // The rings pulse only while the call is still ringing or connecting, not once it is
        // active or ended.
        if (call.phase != CallManager.Phase.ACTIVE && call.phase != CallManager.Phase.ENDED) {
            // The three rings share one 2500 ms cycle with start offsets of 0, 780 and 1560 ms, so
            // they pulse one after another.
            repeat(3) { index ->
                val phase by beat.animateFloat(
                    0f, 1f,
                    infiniteRepeatable(tween(2500, easing = LinearEasing), RepeatMode.Restart, StartOffset(index * 780)),
                    label = "ring$index",
                )
                // Alpha rises from 0 to 0.5 over the first half of the cycle and falls back to 0,
                // so each ring fades in and out. Scale goes from 0.86 to 1.16, which takes the 186
                // dp ring from about 160 dp to about 216 dp, still inside the 218 dp box.
                val alpha = if (phase < 0.5f) phase else 1f - phase
                Box(Modifier.size(186.dp).graphicsLayer {
                    scaleX = 0.86f + phase * 0.30f
                    scaleY = scaleX
                    this.alpha = alpha
                }.border(1.dp, CallTokens.border, CircleShape))
            }
        }
        Box(
            Modifier.size(164.dp).shadow(18.dp, CircleShape).clip(CircleShape)
                .background(CallTokens.panel)
                .border(2.dp, CallTokens.border, CircleShape)
        ) {
            Avatar(call.peer.avatarUrl, call.peer.name, graph.session.current(), 164.dp)
        }
    }
}

@Composable
private fun Controls(graph: AppGraph, call: CallManager.CallUi) {
    val context = LocalContext.current
    var speakerMenu by remember { mutableStateOf(false) }
    // The launcher's callback turns the camera on only when the user grants the permission. A
    // denial changes nothing.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) graph.calls.toggleCamera()
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Control(R.drawable.ic_call_mic, if (call.micMuted) "Включить" else "Микрофон", call.micMuted, Modifier.weight(1f)) {
            graph.calls.toggleMute()
        }
        Control(R.drawable.ic_call_video, if (call.cameraOn) "Видео вкл." else "Видео", call.cameraOn, Modifier.weight(1f)) {
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            // Turning the camera off needs no permission, so an active camera toggles directly.
            // Otherwise the permission is requested first.
            if (call.cameraOn || granted) graph.calls.toggleCamera() else cameraPermission.launch(Manifest.permission.CAMERA)
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Earpiece and speaker share one label. The active highlight, which is on for every
            // route but earpiece, tells them apart.
            val label = when (call.route) {
                CallManager.Route.EARPIECE, CallManager.Route.SPEAKER -> "Динамик"
                CallManager.Route.BLUETOOTH -> "Bluetooth"
                CallManager.Route.WIRED -> "Наушники"
            }
            Control(R.drawable.ic_call_speaker, label, call.route != CallManager.Route.EARPIECE, Modifier.fillMaxWidth()) {
                // When a Bluetooth or wired route exists, the tap opens the route menu. Otherwise
                // it toggles between speaker and earpiece, and any other current route goes to
                // speaker.
                if (call.routes.any { it == CallManager.Route.BLUETOOTH || it == CallManager.Route.WIRED }) {
                    speakerMenu = true
                } else {
                    graph.calls.selectRoute(if (call.route == CallManager.Route.SPEAKER) CallManager.Route.EARPIECE else CallManager.Route.SPEAKER)
                }
            }
            // The menu lists call.routes in their given order. Picking an item closes the menu
            // before it selects the route.
            DropdownMenu(speakerMenu, { speakerMenu = false }, modifier = Modifier.background(CallTokens.panel)) {
                call.routes.forEach { route ->
                    val text = when (route) {
                        CallManager.Route.EARPIECE -> "Телефон"
                        CallManager.Route.SPEAKER -> "Громкая связь"
                        CallManager.Route.WIRED -> "Наушники"
                        CallManager.Route.BLUETOOTH -> "Bluetooth"
                    }
                    DropdownMenuItem(ControlsRouteLabel(route, call, text), {
                        speakerMenu = false
                        graph.calls.selectRoute(route)
                    })
                }
            }
        }
        // Flipping is disabled, and the button dimmed, while the camera is off.
        Control(R.drawable.ic_call_flip, "Камера", false, Modifier.weight(1f), enabled = call.cameraOn) { graph.calls.flipCamera() }
    }
}

@Composable
private fun Control(icon: Int, label: String, active: Boolean, modifier: Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // A disabled control is drawn at 40% alpha and its clickable is turned off. The active flag
    // swaps both the fill and the border colour.
    Column(modifier.graphicsLayer { alpha = if (enabled) 1f else 0.4f }, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(60.dp).clip(CircleShape)
                .background(if (active) CallTokens.active else CallTokens.panel)
                .border(1.dp, if (active) CallTokens.text else CallTokens.border, CircleShape)
                .clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { Icon(painterResource(icon), label, Modifier.size(26.dp), tint = CallTokens.text) }
        Text(label, Modifier.padding(top = 8.dp), color = CallTokens.muted, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

@Composable
private fun BigAction(accept: Boolean, label: String, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The accept button is filled with the text colour. The decline button uses the background
        // colour with a 3 dp ring, and its phone icon is rotated 135°.
        Box(
            Modifier.size(82.dp).shadow(12.dp, CircleShape).clip(CircleShape)
                .background(if (accept) CallTokens.text else CallTokens.bg)
                .then(if (!accept) Modifier.border(3.dp, CallTokens.text, CircleShape) else Modifier)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(painterResource(R.drawable.ic_call_phone), label, Modifier.size(38.dp).rotate(if (accept) 0f else 135f),
                tint = if (accept) CallTokens.bg else CallTokens.text)
        }
        Text(label, Modifier.padding(top = 13.dp), color = CallTokens.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun AnswerAction(graph: AppGraph, call: CallManager.CallUi) {
    val context = LocalContext.current
    // The result lists only what the dialog asked for, so the microphone is read from its grant.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // A denied camera does not block answering. Only the microphone grant decides whether
        // accept runs.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) graph.calls.accept()
    }
    BigAction(true, "Принять") {
        // The request always includes the microphone, and includes the camera only for video
        // calls. Permissions already granted are filtered out, so an empty list accepts at once
        // without a dialog.
        val required = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (call.video) add(Manifest.permission.CAMERA)
        }.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        if (required.isEmpty()) graph.calls.accept() else permissions.launch(required.toTypedArray())
    }
}

@Composable
private fun VideoSurface(graph: AppGraph, track: VideoTrack, modifier: Modifier, mirror: Boolean) {
    // The renderer is held in state so that the effect below sees it once the factory has built
    // the view.
    var renderer by remember { mutableStateOf<TextureViewRenderer?>(null) }
    // The factory creates one renderer per view, initialises it through the call manager and
    // publishes it. update reapplies mirroring on recomposition, and onRelease releases the view
    // with any exception caught by runCatching.
    AndroidView(
        factory = { context -> TextureViewRenderer(context).also { graph.calls.initRenderer(it); renderer = it } },
        modifier = modifier,
        onRelease = { it.runCatching { release() } },
        update = { view -> view.setMirror(mirror) },
    )
    // The first run sees a null renderer and attaches nothing. When the factory sets it, the keys
    // change and the effect reruns to attach it. A new track disposes the previous run before
    // attaching again.
    DisposableEffect(track, renderer) {
        // Keep the renderer attached in this run so the same one is detached on dispose.
        val current = renderer
        current?.let(track::addRenderer)
        VideoSurfaceDisposer(current, this, track)
    }
}
