package ru.garveto.next.ui

/** (index) → ключ элемента: [key] от элемента списка по позиции. */
internal class GridItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * Keys must be unique across items, or the lazy grid rejects them.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
