package ru.garveto.next.data

import kotlinx.serialization.Serializable

/**
 * Answer of POST conversations/{id}/upload: [id] is the media id that goes into the attachment's
 * media_id and is fetched back from /api/media/{id}.
 */
@Serializable
data class MediaUploaded(val id: String)
