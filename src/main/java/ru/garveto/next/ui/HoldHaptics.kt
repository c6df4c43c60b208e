package ru.garveto.next.ui

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Тактильный отклик при удержании: нарастающая вибрация, щелчок и отмена.
 */
class HoldHaptics(context: Context) {
    /**
     * Null before API 31 when no vibrator service exists; every method then returns without
     * effect.
     */
    private val vibrator: Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }

    /**
     * Один щелчок: сначала отменяем текущую вибрацию, затем бьём EFFECT_CLICK.
     */
    fun click() {
        val vib = vibrator ?: return
        // Stops any ramp still playing so the click is felt on its own.
        vib.cancel()
        vib.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
    }

    fun ramp(durationMs: Long, delayMs: Long = 0) {
        val vib = vibrator ?: return
        // Если устройство поддерживает примитив SLOW_RISE — одна композиция,
        // иначе ступенчатый waveform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            vib.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_SLOW_RISE)
        ) {
            // Одиночный SLOW_RISE с силой 0.8 после задержки delayMs.
            vib.vibrate(
                VibrationEffect.startComposition()
                    .addPrimitive(VibrationEffect.Composition.PRIMITIVE_SLOW_RISE, 0.8f, delayMs.toInt())
                    .compose(),
            )
        } else {
            // Первый сегмент — пауза delayMs, затем 7 сегментов с амплитудой 30→255.
            val segMs = (durationMs / 7).coerceAtLeast(20)
            // Example: durationMs 700 gives 100 ms steps. durationMs 70 gives 10, raised to 20.
            val timings = LongArray(SEGMENTS) { if (it == 0) delayMs else segMs }
            // Integer division gives 30, 67, 105, 142, 180, 217, 255 for segments 1 to 7.
            val amps = IntArray(SEGMENTS) { if (it == 0) 0 else (30 + 225 * (it - 1) / 6) }
            if (vib.hasAmplitudeControl()) {
                // A repeat index of -1 plays the waveform once without looping.
                vib.vibrate(VibrationEffect.createWaveform(timings, amps, /* repeat= */ -1))
            } else {
                // Timings alternate off and on, starting off. The leading 0 starts the first pulse
                // at once.
                vib.vibrate(VibrationEffect.createWaveform(LONGEST_TICK, /* repeat= */ -1))
            }
        }
    }

    fun cancel() { vibrator?.cancel() }

    companion object {
        /**
         * One leading pause plus 7 rising steps, matching the division by 7.
         */
        private const val SEGMENTS = 8
        // Запасной узор без управления амплитудой: паузы и импульсы поочерёдно.
        private val LONGEST_TICK = longArrayOf(
            0, 6, 90, 8, 70, 12, 50, 16, 34, 22, 20, 28,
        )
    }
}
