/*
 * Calls MotionQuiet.hush(120L, "ime") on every emitted value, ignoring the value itself.
 */
package ru.garveto.next.ui

import kotlinx.coroutines.flow.FlowCollector
import ru.garveto.next.media.MotionQuiet

internal object ImeTickHush : FlowCollector<Int> {
    override suspend fun emit(value: Int) { MotionQuiet.hush(120L, "ime") }
}
