package ru.garveto.next.ui

import androidx.compose.runtime.mutableStateMapOf
import ru.garveto.next.data.Api
import ru.garveto.next.data.ApiException

/**
 * Кэш ссылочных карточек: один запрос на адрес.
 *
 * Живёт весь сеанс: ничего тут не сбрасывается.
 */
object LinkPreviews {
    /**
     * A null value means a remembered 4xx with no card, which differs from an absent key.
     */
    private val done = mutableStateMapOf<String, LinkCard?>()
    private val pending = HashSet<String>()

    /** Пара: есть ли уже ответ в кэше и сама карточка (`null` — карточки нет). */
    fun cached(href: String): Pair<Boolean, LinkCard?> =
        done.containsKey(href) to done[href]

    /**
     * 4xx запоминаем на всю сессию: это ответ «ссылка битая», зайти второй
     * раз незачем. Прочие сбои в кэш НЕ кладём – следующий вызов повторит.
     */
    suspend fun load(api: Api, href: String) {
        // Skips an href that is already answered or in flight; add returns false if it is already
        // pending.
        if (href in done || !pending.add(href)) return
        try {
            done[href] = api.linkPreview(href)
        } catch (e: ApiException) {
            if (e.code in 400..499) done[href] = null
        } catch (_: Exception) {
            // сбой – следующий вызов попробует ещё раз
        } finally {
            // Cleared on every outcome so a later call can retry uncached failures.
            pending.remove(href)
        }
    }
}
