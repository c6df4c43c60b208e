/*
 * Rings for an incoming call. In normal ringer mode it loops the cached preset file through a
 * MediaPlayer, and falls back to the system default ringtone when there is no file or the player
 * fails. Unless the ringer is silent, it also starts a repeating vibration. start fills the
 * ringtone, player and vibrator fields, and stop tears down and nulls each of them, so every start
 * is meant to be paired with a stop.
 */
package ru.garveto.next.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Incoming-call ringtone + vibration. Plays the cached ringtone preset if there is
 *  one, else the system default ringtone; vibrates unless the ringer is silent. */
class Ringer(private val context: Context) {
  @Suppress("AutoCloseableUse")
  private var ringtone: Ringtone? = null
  @Suppress("AutoCloseableUse")
  private var player: MediaPlayer? = null
  private var vibrator: Vibrator? = null

  fun start() {
    val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val mode = audio.ringerMode
    val customSound = RingtoneCache.file(context)
    if (mode == AudioManager.RINGER_MODE_NORMAL && customSound != null) {
      // Any failure in setDataSource or prepare releases that player and leaves player null, so the
      // default ringtone below plays instead.
      val created = MediaPlayer()
      player = runCatching {
        created.apply {
          setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build(),
          )
          setDataSource(customSound.path)
          isLooping = true
          prepare()
          start()
        }
      }.onFailure { created.release() }.getOrNull()
    }
    if (mode == AudioManager.RINGER_MODE_NORMAL && player == null) {
      ringtone =
        RingtoneManager.getRingtone(
          context,
          RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        )?.apply {
          audioAttributes =
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build()
          // Ringtone looping exists only from API 28, so on older versions the default ringtone
          // plays once while the vibration keeps repeating.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
          runCatching { play() }
        }
    }
    // Vibrate mode skips both sounds but still reaches the vibration below, while silent mode gets
    // neither sound nor vibration.
    if (mode == AudioManager.RINGER_MODE_SILENT) return
    vibrator =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager)
          .defaultVibrator
      } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
      }
    // The timings 0, 800 and 1200 alternate off and on, giving an 800 ms buzz then a 1.2 s pause,
    // repeated from index 0 until cancel.
    vibrator?.vibrate(
      VibrationEffect.createWaveform(longArrayOf(0, RING_MS, RING_MS + 400), 0),
    )
  }

  fun stop() {
    runCatching { ringtone?.stop() }
    ringtone = null
    // MediaPlayer.stop can throw in some states, so it is guarded and release still runs
    // afterwards.
    runCatching { player?.stop() }
    player?.release()
    player = null
    vibrator?.cancel()
    vibrator = null
  }

  private companion object {
    const val RING_MS = 800L
  }
}
