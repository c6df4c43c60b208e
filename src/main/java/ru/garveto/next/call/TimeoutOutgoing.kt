/*
 * Ends an outgoing call as unanswered if it is still dialing fifty seconds after this coroutine
 * starts.
 */
package ru.garveto.next.call

import kotlinx.coroutines.delay

/** Без ответа 50 секунд — завершить звонок автоматически. */
internal suspend fun CallManager.timeoutOutgoing(callId: String) {
    delay(50_000)
    val ui = current(callId)
    if (ui?.phase == CallManager.Phase.DIALING) {
        end("Нет ответа", reason = "no_answer")
    }
}
