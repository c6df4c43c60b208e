/*
 * Calls MotionQuiet.hush(400L, "ime") only when the emitted flag is true; false values do nothing.
 */
package ru.garveto.next.ui

import kotlinx.coroutines.flow.FlowCollector
import ru.garveto.next.media.MotionQuiet

internal object ImeVisibleHush : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) { if (value) MotionQuiet.hush(400L, "ime") }
}
