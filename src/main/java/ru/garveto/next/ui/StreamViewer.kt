/*
 * Shows a member's stream full screen while the voice state has a watching entry, with a top bar
 * naming the streamer and a round button that calls voice.stopWatching. StreamViewer draws nothing
 * when the state, the watching entry or the conversation id is null, and it shows a waiting text
 * until the watched entry has a track. StreamSurface hosts a TextureViewRenderer: the factory
 * initialises it through voice and stores it in state, and a DisposableEffect keyed on both track
 * and renderer attaches the track once both exist. Cleanup is handed to
 * StreamViewerRendererDisposable.
 */
package ru.garveto.next.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import ru.garveto.next.AppGraph
import ru.garveto.next.R

/** Окно просмотра трансляции участника; видно, пока `voice.state.watching` не null. */
@Composable
fun StreamViewer(graph: AppGraph) {
    val state by graph.voice.state.collectAsStateWithLifecycle()
    // A null state, watching entry or conversation id returns early and leaves the composable
    // empty.
    val watching = state?.watching ?: return
    val conversationId = state?.conversationId ?: return
    val name = voiceUser(graph, conversationId, watching.userId).title
    // pointerInput keyed on Unit installs the gesture handler once for the lifetime of the box.
    Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) { detectVoiceMemberTapGestures() }) {
        val track = watching.track
        // A null track means the watch has started but no video has arrived yet.
        if (track != null) {
            StreamSurface(graph, track, Modifier.fillMaxSize())
        } else {
            Text("Ждём видео…", Modifier.align(Alignment.Center), color = VoiceTokens.status, fontSize = 14.sp)
        }
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column(Modifier.weight(1f).clip(CircleShape).background(VoiceTokens.pill).padding(horizontal = 14.dp, vertical = 6.dp)) {
                Text("Трансляция: $name", color = VoiceTokens.pillName, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(VoiceTokens.hangup).clickable { graph.voice.stopWatching() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(painterResource(R.drawable.ic_stream_stop), "Закрыть трансляцию", Modifier.size(20.dp), tint = Color.White)
            }
        }
    }
}

@Composable
private fun StreamSurface(graph: AppGraph, track: VideoTrack, modifier: Modifier) {
    // Kept as state so that setting it inside the factory triggers a recomposition that restarts
    // the effect below with a non-null view.
    var renderer by remember { mutableStateOf<TextureViewRenderer?>(null) }
    AndroidView(
        factory = { context -> TextureViewRenderer(context).also { graph.voice.initRenderer(it); renderer = it } },
        modifier = modifier,
        onRelease = { it.runCatching { release() } },
    )
    // The view exists only after the factory ran, so the effect is keyed on it as well.
    DisposableEffect(track, renderer) {
        renderer?.let(track::addRenderer)
        // The disposable gets the renderer, the effect scope and the track, so cleanup matches
        // what was attached for this track and renderer pair.
        StreamViewerRendererDisposable(renderer, this, track)
    }
}
