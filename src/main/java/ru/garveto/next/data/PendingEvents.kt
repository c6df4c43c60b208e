/*
 * Serializable wrapper holding a list of event envelopes, empty by default.
 */
package ru.garveto.next.data

import kotlinx.serialization.Serializable

@Serializable
data class PendingEvents(val events: List<EventEnvelope> = emptyList())
