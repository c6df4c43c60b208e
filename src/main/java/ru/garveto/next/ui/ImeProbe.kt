package ru.garveto.next.ui

import androidx.compose.runtime.Composable

/** Пустышка: ничего не пишет в лог и не делает каждый фрейм. */
object ImeProbe {
    /**
     * pollIme reads these on each logged frame; volatile makes other threads' writes visible.
     */
    @Volatile var composerTop: Float = 0f
    @Volatile var newestBottom: Float = 0f

    @Composable
    fun Run() {
        // намеренно ничего не делаем
    }
}
