package ru.garveto.next.ui

/** Карточка предпросмотра ссылки. */
data class LinkCard(
    val title: String,
    val description: String,
    val site: String,
    val imageUrl: String,
    /** Ссылка ведёт на видео. */
    val video: Boolean,
)
