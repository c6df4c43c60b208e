package ru.garveto.next.ui

/** Maps a feed index to the content type produced by [contentType]. */
internal class ChatItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<FeedEntry>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
