package ru.garveto.next.ui

// Maps an item index to the content type computed for the item at that position.
internal class ChatListItemContentType(
    private val contentType: ((Any?) -> Any?),
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Items are read when called, so the index must fit the current list.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
