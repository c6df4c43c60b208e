package ru.garveto.next.data

import kotlinx.serialization.Serializable

/**
 * Ответ на отправку инвайта: сколько приглашений отправлено и сколько доставлено.
 * Оба поля необязательны; если их нет, берётся 0.
 */
@Serializable
data class InviteSent(val sent: Int = 0, val delivered: Int = 0)
