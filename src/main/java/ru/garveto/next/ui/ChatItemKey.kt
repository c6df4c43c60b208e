package ru.garveto.next.ui

/** Maps a feed index to the item key produced by [key]. */
internal class ChatItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<FeedEntry>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
