package ru.garveto.next.call

import kotlinx.coroutines.delay

/** Без ответа 30 секунд — завершить звонок автоматически. */
private suspend fun CallManager.timeoutOutgoing(callId: String) {
    delay(30_000)
    // State is re-read after the delay; only a call still DIALING times out.
    val ui = current(callId)
    if (ui?.phase == CallManager.Phase.DIALING) {
        end("Нет ответа", playEnd = "timeout")
    }
}
