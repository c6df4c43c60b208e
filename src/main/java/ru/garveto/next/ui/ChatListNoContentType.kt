package ru.garveto.next.ui

// Default content type of a lazy list item: none.
internal object ChatListNoContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null content type, so items are never told apart by type.
     */
    override fun invoke(item: Any?): Any? = null
}
