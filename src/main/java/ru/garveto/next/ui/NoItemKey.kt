package ru.garveto.next.ui

/** Нет стабильного ключа — Lazy* индексирует позиционно. Внутренний, не для use-кода. */
internal object NoItemKey : (Any?) -> Nothing? {
    /**
     * A null key makes the grid key items by position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
