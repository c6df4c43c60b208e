/*
 * Loads the native noise-suppression library once and exposes its JNI calls, together with the
 * model file they need. Callers check available and pass modelFile's path to nativeCreate. They
 * size a direct float buffer from nativeFrameLength, call nativeProcess for each frame, and call
 * nativeFree at the end.
 */
package ru.garveto.next.call

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

/** JNI-обёртка над нативным DeepFilterNet. Обрабатывает floats на месте. */
object DeepFilter {

    /** Нативная библиотека загрузилась. false — при сбое загрузки. */
    val available: Boolean by lazy {
        // Loading is attempted once, on first access. A failure is logged and leaves available
        // false for the rest of the process.
        runCatching { System.loadLibrary("dfjni") }
            .onFailure { Log.w("NextNoise", "dfjni: $it") }
            .isSuccess
    }

    /** Копирует модель из assets в filesDir, если её там ещё нет или файл пуст. */
    @Throws(IOException::class)
    fun modelFile(context: Context): File {
        val out = File(context.filesDir, "DeepFilterNet3_onnx.tar.gz")
        // A zero-length file is copied again, so an earlier copy that left an empty file is
        // retried. A non-empty file is always kept as it is.
        if (!out.exists() || out.length() == 0L) {
            context.assets.open("dfn/DeepFilterNet3_onnx.bin").use { input ->
                FileOutputStream(out).use { input.copyTo(it) }
            }
        }
        return out
    }

    /** Создаёт контекст по пути к tar.gz-модели. Возвращает handle или 0 при ошибке. */
    @JvmStatic external fun nativeCreate(path: String, attenDb: Float): Long

    /** Размер фрейма в сэмплах. */
    @JvmStatic external fun nativeFrameLength(handle: Long): Int

    /** Задаёт предел подавления в дБ без пересоздания модели. */
    @JvmStatic external fun nativeSetAtten(handle: Long, attenDb: Float)

    /**
     * Обрабатывает кадр floats в direct-буфере на месте. Длина
     * должна совпадать с [nativeFrameLength], сэмплы в диапазоне [-1.0, 1.0].
     */
    @JvmStatic external fun nativeProcess(handle: Long, frame: ByteBuffer): Float

    @JvmStatic external fun nativeFree(handle: Long)

    /** Пределы подавления в дБ: максимум и значение по умолчанию. */
    const val ATTEN_MAX_DB = 30
    const val ATTEN_DEFAULT_DB = 18
}
