/*
 * Returns the UI state with watching replaced by the given watching, whose track is swapped for
 * the given one.
 */
package ru.garveto.next.call

import io.livekit.android.room.track.VideoTrack

internal class SetWatchTrack(
  private val watching: VoiceManager.Watching,
  private val track: VideoTrack,
) : (VoiceManager.VoiceUi) -> VoiceManager.VoiceUi {
  override fun invoke(it: VoiceManager.VoiceUi) =
    it.copy(watching = watching.copy(track = track))
}
