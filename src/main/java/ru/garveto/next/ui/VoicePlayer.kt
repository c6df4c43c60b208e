package ru.garveto.next.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File

/** One shared [ExoPlayer] for the whole chat — at most one voice note plays at a
 *  time. Which clip is loaded + whether it's playing are observable so every
 *  bubble redraws its play/pause glyph off the same truth. */
internal object VoicePlayer {
    private var player: ExoPlayer? = null

    var playingId by mutableStateOf<String?>(null)
        private set
    var isPlaying by mutableStateOf(false)
        private set

    fun toggle(context: Context, id: String, file: File) {
        // Built lazily from the application context, so the singleton holds no Activity; the
        // listener is attached only here, once per player.
        val p = player ?: ExoPlayer.Builder(context.applicationContext).build().also {
            player = it
            it.addListener(object : Player.Listener {
                // Track real play/pause.
                override fun onIsPlayingChanged(p: Boolean) { isPlaying = p }
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_ENDED) {
                        it.seekTo(0)        // rewind so tapping plays from the top
                        it.pause()
                        // With playingId cleared, the next tap on this clip takes the reload
                        // branch in toggle rather than resuming.
                        playingId = null
                    }
                }
            })
        }
        // Same clip: pause or resume in place, keeping the playhead.
        if (playingId == id) {
            if (p.isPlaying) p.pause() else p.play()
        } else {
            // Set before loading so bubbles redraw at once; the previously playing bubble drops
            // back to idle.
            playingId = id
            // Setting the new item resets the player, then prepare()+play()
            // starts the new clip.
            p.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
            p.prepare(); p.play()
        }
    }

    /** Scrub to [fraction] (0..1) of the clip, starting playback if it isn't for
     *  this message. [knownMs] seeds the seek before the player's own duration
     *  is known (it isn't positive until then). */
    fun seek(context: Context, id: String, file: File, fraction: Float, knownMs: Long) {
        // A different clip is loaded and started first, so the seek below applies to it.
        if (playingId != id) toggle(context, id, file)   // load and start it
        val p = player ?: return
        // Example: duration not yet known, knownMs 8000, fraction 0.25 gives a seek to 2000 ms; if
        // both are unknown, no seek happens.
        val total = p.duration.takeIf { it > 0 } ?: knownMs
        if (total > 0) p.seekTo((total * fraction.coerceIn(0f, 1f)).toLong())
        if (!p.isPlaying) p.play()
    }

    /** Playhead position / duration (ms) of the current clip; 0 when unknown. */
    fun position(): Long = player?.currentPosition ?: 0L
    fun duration(): Long = player?.duration?.takeIf { it > 0 } ?: 0L
}
