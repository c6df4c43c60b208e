/*
 * Shows the per-member menu as a full-screen overlay, plus MemberMenuButton and MemberSlider,
 * which the voice panels reuse. VoiceMemberMenu collects the voice state, per-user and per-sender
 * volumes, mic gain and the signed-in user. It works out whether the viewer is connected to this
 * conversation and passes everything to VoiceMemberMenuBoxContent inside a BoxWithConstraints
 * whose tap handler gets onClose.
 */
package ru.garveto.next.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import ru.garveto.next.AppGraph
import ru.garveto.next.call.VoiceManager
import ru.garveto.next.data.UserPublic

/**
 * Меню участника голосового канала поверх всего экрана: тап мимо панели закрывает,
 * сама панель — [VoiceMemberMenuBoxContent] у [anchor] (границы плитки в координатах окна).
 */
@Composable
internal fun VoiceMemberMenu(
    graph: AppGraph,
    conversationId: String,
    user: UserPublic,
    anchor: Rect,
    onClose: () -> Unit,
    onOpenConversation: (String) -> Unit,
) {
    val context = LocalContext.current
    // Тосты и запись состояния — на главном потоке, после ответа сервера тоже.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val state by graph.voice.state.collectAsStateWithLifecycle()
    val volumes by graph.voice.userVolumes.collectAsStateWithLifecycle()
    val senderVolumes by graph.soundAlerts.senderVolumes.collectAsStateWithLifecycle()
    // Left as a State rather than a delegated value because it is passed through to the panel as
    // is.
    val micGain = graph.voice.micGain.collectAsStateWithLifecycle()
    val me by graph.session.user.collectAsStateWithLifecycle()
    // Requires both the same conversation and the CONNECTED phase; a null state gives false.
    val inChannel = state?.conversationId == conversationId && state?.phase == VoiceManager.Phase.CONNECTED
    OverlayHost.Show {
        BackHandler(onBack = onClose)
        val density = LocalDensity.current
        // The panel reads the member list from voice.state itself: a new state composes it anew.
        key(state) {
        BoxWithConstraints(Modifier.fillMaxSize().pointerInput(Unit) { detectVoiceMemberMenuCloseTap(onClose) }) {
            VoiceMemberMenuBoxContent(
                density = density,
                anchor = anchor,
                self = user.id == me?.id,
                graph = graph,
                voiceVolume = volumes[user.id] ?: graph.voice.userVolume(user.id),
                user = user,
                inChannel = inChannel,
                soundPadVolume = senderVolumes[user.id] ?: graph.soundAlerts.senderVolume(user.id),
                context = context,
                scope = scope,
                onClose = onClose,
                onOpenConversation = onOpenConversation,
                micGain = micGain,
            )
        }
        }
    }
}

@Composable
internal fun MemberMenuButton(text: String, modifier: Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Text(
        text,
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(VoiceTokens.cardRow)
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.45f)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        color = Palette.text,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}

/** Ползунок 0..1 с подписью и значением справа. */
@Composable
internal fun MemberSlider(label: String, value: Float, meta: String, onValue: (Float) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Row {
            Text(label, Modifier.weight(1f), color = Palette.muted, fontSize = 12.sp)
            Text(meta, color = Palette.text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        // The slider uses its default 0..1 range, which matches the callers that show value times
        // 100 as a percent, for example 0.37 as "37%".
        Slider(
            value = value,
            onValueChange = onValue,
            modifier = Modifier.semantics { contentDescription = label },
            colors = SliderDefaults.colors(
                thumbColor = Palette.accent,
                activeTrackColor = SoundPadTokens.railOn,
                inactiveTrackColor = SoundPadTokens.railOff,
            ),
        )
    }
}
