package ru.garveto.next.ui

// Maps an item index to the key computed for the item at that position.
internal class ChatListItemKey(
    private val key: ((Any?) -> Any),
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * The index must fall inside items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
