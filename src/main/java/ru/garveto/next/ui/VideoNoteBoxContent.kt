/*
 * Draws the overlay for recording a video note or reviewing its draft, inside a BoxWithConstraints
 * whose bounds set the circle's size. Every element branches on voice.recording: while recording
 * it shows the elapsed time, a camera switch, the live preview and a stop button; otherwise it
 * shows the draft's duration, its playback bubble and a send button. All actions go to the shared
 * VoiceController. The appear animatable only scales the central circle, so the other controls
 * stay at full size while it grows.
 */
package ru.garveto.next.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garveto.next.R
import ru.garveto.next.media.MediaRef
import ru.garveto.next.media.OutgoingFile

@Composable
internal fun BoxWithConstraintsScope.VideoNoteBoxContent(
  voice: VoiceController,
  draft: Pair<OutgoingFile, MediaRef>?,
  appear: Animatable<Float, AnimationVector1D>,
) {
  // Side is the smallest of width, height minus 236dp, and 640dp; for example, 400x900dp gives
  // min(400, 664, 640) = 400dp.
  val circle = minOf(maxWidth, maxHeight - 236.dp, 640.dp)
  // Both states call cancel; only the label changes between cancelling a recording and deleting
  // the draft.
  Text(
    if (voice.recording) "Отмена" else "Удалить",
    modifier = Modifier
      .align(Alignment.TopStart)
      .clip(RoundedCornerShape(8.dp))
      .clickable(onClick = voice::cancel)
      .padding(horizontal = 6.dp, vertical = 11.dp),
    color = Color(0xFFEEEEEE),
    fontSize = 14.sp,
  )
  // While recording, milliseconds become seconds (12500 gives 12.5); otherwise the draft's
  // duration shows, or 0.0 when there is no draft.
  Text(
    formatDuration(if (voice.recording) voice.elapsedMs / 1000.0 else draft?.first?.durationSec ?: 0.0),
    modifier = Modifier.align(Alignment.TopCenter).padding(top = 10.dp),
    color = Color(0xFFEEEEEE),
    fontSize = 15.sp,
  )
  if (voice.recording) {
    Box(
      Modifier
        .align(Alignment.TopEnd)
        .size(40.dp)
        .clip(CircleShape)
        .clickable { voice.video.switchCamera() },
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        painterResource(R.drawable.ic_video_note_switch),
        contentDescription = "Сменить камеру",
        modifier = Modifier.size(20.dp),
        tint = Color(0xFFEEEEEE),
      )
    }
  }
  Box(
    Modifier
      .align(Alignment.Center)
      .size(circle)
      .graphicsLayer {
        // grows from 92% to full size as the appear animation runs
        val current = appear.value * 0.08f + 0.92f
        // An appear value of 0 gives 0.92, 0.5 gives 0.96 and 1 gives full size.
        scaleX = current
        scaleY = current
      },
    contentAlignment = Alignment.Center,
  ) {
    // When not recording and there is no draft, the circle stays empty.
    if (voice.recording) VideoNoteLivePreview(voice, circle) else draft?.let { VideoNoteBubble(it.second, voice.store, circle) }
  }
  if (voice.recording) {
    Box(
      Modifier
        .align(Alignment.BottomCenter)
        .padding(bottom = 24.dp)
        .size(44.dp)
        .clip(CircleShape)
        .background(Color(0xFF242426))
        .clickable(onClick = voice::stop)
        .semantics { contentDescription = "Остановить запись" },
      contentAlignment = Alignment.Center,
    ) {
      Box(Modifier.size(14.dp).clip(RoundedCornerShape(3.dp)).background(Color(0xFFEEEEEE)))
    }
  } else if (draft != null) {
    Box(
      Modifier
        .align(Alignment.BottomCenter)
        .padding(bottom = 24.dp)
        .size(52.dp)
        .clip(CircleShape)
        .background(Palette.text)
        .clickable(onClick = voice::send),
      contentAlignment = Alignment.Center,
    ) {
      Icon(WebIcons.send, "Отправить", modifier = Modifier.size(22.dp), tint = Palette.bg)
    }
  }
}
