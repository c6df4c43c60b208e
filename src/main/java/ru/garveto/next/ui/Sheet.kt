/*
 * Shows a bottom sheet over a dimmed scrim through OverlayHost, driven by one Animatable progress
 * that goes from 0 to 1 and is read by both the scrim's fade and the panel's slide and fade. The
 * shown flag keeps the overlay composed during the exit animation and is cleared only after
 * progress returns to 0. Back presses and scrim taps call onDismiss, and the caller is expected to
 * set visible to false in response. SheetAction is a full-width clickable row for the sheet's
 * content.
 */
package ru.garveto.next.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import ru.garveto.next.media.MotionQuiet

@Composable
fun AnimatedSheet(visible: Boolean, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // 0 means the sheet is hidden below its resting place and 1 means fully in; the spring can
    // overshoot past 1, which is why the scrim alpha is clamped.
    val progress = remember { Animatable(0f) }
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(visible) {
        MotionQuiet.hush(500L, "sheet")
        if (visible) {
            shown = true
            // let two frames pass before animating in
            withFrameNanos {}
            withFrameNanos {}
            progress.animateTo(1f, spring(dampingRatio = 0.86f, stiffness = 400f))
        } else if (shown) {
            progress.animateTo(0f, tween(200))
            // Cleared after the animation finishes, so the overlay stays composed until the panel
            // is fully out.
            shown = false
        }
    }
    // Returning here skips OverlayHost.Show, which removes the sheet and its back handler
    // entirely.
    if (!shown) return

    OverlayHost.Show {
        BackHandler(onBack = onDismiss)
        Box(Modifier.fillMaxSize()) {
            val source = remember { MutableInteractionSource() }
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = progress.value.coerceIn(0f, 1f) }
                    .background(Color.Black.copy(alpha = 0.55f))
                    .clickable(interactionSource = source, indication = null) { onDismiss() },
            )
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .graphicsLayer {
                        val t = progress.value
                        // With t = 0.5 and a 400 px panel, translationY is 200 px, so half the
                        // panel sits below its resting place.
                        translationY = (1f - t) * size.height
                        // The factor 2.5 makes the panel fully opaque at t = 0.4, while it is
                        // still sliding in.
                        alpha = (t * 2.5f).coerceIn(0f, 1f)
                    }
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(8.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(ChatTokens.control)
                    .border(1.dp, ChatTokens.edge, RoundedCornerShape(18.dp))
                    .padding(0.dp, 6.dp),
                content = content,
            )
        }
    }
}

/** Пункт листа [AnimatedSheet] во всю ширину. */
@Composable
fun SheetAction(label: String, onClick: () -> Unit) {
    androidx.compose.material3.Text(
        label,
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 14.dp),
        color = Palette.text,
    )
}
