/*
 * Serializable record of a queued outbox attachment, holding two file paths, an upload name and a
 * JSON template.
 */
package ru.garveto.next.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The poster field nests another attachment of this same type; both mediaId and poster decode to
 * null when absent.
 */
@Serializable
data class OutboxAttachment(
    val localId: String,
    val sealedPath: String,
    val plainPath: String,
    val uploadName: String,
    val template: JsonObject,
    val mediaId: String? = null,
    val poster: OutboxAttachment? = null,
)
