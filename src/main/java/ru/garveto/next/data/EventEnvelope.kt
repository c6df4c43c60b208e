/*
 * Pairs a required event type string with a JSON object payload that decodes as empty when
 * missing.
 */
package ru.garveto.next.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class EventEnvelope(
    @SerialName("event_type")
    val eventType: String,
    val payload: JsonObject = JsonObject(emptyMap()),
)
