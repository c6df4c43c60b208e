/*
 * Draws a floating action card for one voice-channel member, placed under an anchor rectangle
 * inside a BoxWithConstraints, plus a short toast helper. The card shows the member's avatar and
 * names, buttons for a profile, a message and a stream request, and volume sliders. The self flag
 * chooses between the own microphone gain slider and the controls aimed at another member. Slider
 * callbacks write straight to graph.voice or graph.soundAlerts, and button actions are launched in
 * the caller's scope. The sliders show only the values passed in, so they move only when the
 * caller recomposes with updated values.
 */
package ru.garveto.next.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garveto.next.AppGraph
import ru.garveto.next.data.UserPublic
import kotlin.math.roundToInt

/**
 * Shows a short-duration toast; here it backs the profile button's notice.
 */
internal fun toast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

@Composable
internal fun BoxWithConstraintsScope.VoiceMemberMenuBoxContent(
    density: Density,
    anchor: Rect,
    self: Boolean,
    graph: AppGraph,
    voiceVolume: Int,
    user: UserPublic,
    inChannel: Boolean,
    soundPadVolume: Float,
    context: Context,
    scope: CoroutineScope,
    onClose: () -> Unit,
    onOpenConversation: (String) -> Unit,
    micGain: State<Int>
) {
    // The same width drives both the layout and the horizontal clamp below, so changing it shifts
    // the placement maths too.
    val itemWidth = 294.dp

    // Align the menu's right edge with the anchor, clamped to the container width.
    val rightAlignedX = anchor.right - with(density) { itemWidth.toPx() }
    // For a 400dp container, maxX = 400 - 294 - 8 = 98dp, which keeps an 8dp gap on the right.
    val maxX = with(density) { (maxWidth - itemWidth - 8.dp).toPx() }
    // A container narrower than 310dp (294 + 8 + 8) keeps the 8dp left margin.
    val itemOffsetX = rightAlignedX.coerceAtMost(maxX).coerceAtLeast(with(density) { 8.dp.toPx() })
    // The card's top sits 30dp above the anchor's bottom, so it overlaps the anchor slightly.
    val itemOffsetY = anchor.bottom - with(density) { 30.dp.toPx() }

    // The translation is in pixels from the container origin. The pointerInput loop reads every
    // event over the card and never consumes any.
    Column(
        Modifier
            .graphicsLayer { translationX = itemOffsetX; translationY = itemOffsetY }
            .width(itemWidth)
            .clip(RoundedCornerShape(22.dp))
            .background(Palette.panel)
            .border(1.dp, UiTokens.hairline, RoundedCornerShape(22.dp))
            .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } }
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Avatar(user.avatarUrl, user.title, graph.session.current(), 46.dp, seed = user.placeholderSeed)
            Column {
                Text(user.title, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text("@${user.username}", color = Palette.muted, fontSize = 12.sp, maxLines = 1)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            MemberMenuButton("Открыть профиль", Modifier.weight(1f)) {
                toast(context, "Открытие профиля участника добавим следующим шагом.")
            }
            // Messaging oneself is disabled. The conversation is opened from a coroutine in the
            // caller's scope rather than during composition.
            MemberMenuButton("Написать", Modifier.weight(1f), enabled = !self) {
                scope.launch {
                    openVoiceMemberConversation(graph, user, onClose, onOpenConversation, context)
                }
            }
        }
        if (!self) {
            // This is true only when the voice state is non-null and lists this user with
            // streaming set. A null state counts as not streaming, so the button then depends on
            // inChannel alone.
            val transmitting = graph.voice.state.value?.members?.any { it.userId == user.id && it.streaming } == true
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                MemberMenuButton(
                    text = if (transmitting) "Уже транслирует" else "Запросить трансляцию",
                    modifier = Modifier,
                    enabled = inChannel && !transmitting
                ) { scope.launch { requestVoiceMemberStream(graph, user, context) } }
            }
        }
        // Gain 0..200 maps onto slider 0..1. A gain of 150 shows 0.75, and dragging to 0.5 sets
        // 100.
        if (self) {
            val currentGain = micGain.value
            MemberSlider(
                label = "Громкость микрофона (до 200%)",
                value = currentGain / 200f,
                meta = "$currentGain%",
                onValue = { v ->
                    graph.voice.setMicGain((v * 200).roundToInt())
                }
            )
        } else {
            // Volume 0..100 maps onto 0..1. A volume of 80 shows 0.8, and a drag to 0.333 sends
            // 33.
            MemberSlider(
                label = "Громкость голоса",
                value = voiceVolume / 100f,
                meta = "$voiceVolume%",
                onValue = { graph.voice.setUserVolume(user.id, (it * 100).roundToInt()) }
            )
            // soundPadVolume is already a 0..1 fraction and is passed through unscaled. A value of
            // 0.25 displays as "25%".
            if (inChannel) {
                MemberSlider(
                    label = "Громкость SoundPad",
                    value = soundPadVolume,
                    meta = "${(soundPadVolume * 100).roundToInt()}%",
                    onValue = { v -> graph.soundAlerts.setSenderVolume(user.id, v) }
                )
            }
        }
    }
}
