package ru.garveto.next.ui

/** Результат выбора в диалоге удаления. */
data class ChatDeleteOptions(
    val deleteForMe: Boolean,
    val deleteForAll: Boolean,
    val leave: Boolean,
)
