package ru.garveto.next.media

/**
 * A piece of media to load: the [Attachment] plus its per-file decryption keys
 * (and the preview's keys).
 */

class MediaRef(
    val attachment: Attachment,
    /** Per-file keys. */
    val keys: List<ByteArray>,
    /** Preview-frame keys. */
    val previewKeys: List<ByteArray>,
    /** An optional poster ref belonging to this media. */
    val poster: MediaRef? = null,
    /** Conversation this media belongs to; null when it is not tied to one. */
    val conversationId: String? = null,
    /** Whether this ref names the preview facet rather than the content. */
    val isPreview: Boolean = false,
) {
    /** The cache block this ref's files live in: "preview" for previews, else the attachment kind's key. */
    val cacheKind: String
        get() = if (isPreview) "preview" else attachment.kind.cacheKey

    val mediaId: String get() = attachment.mediaId

    /** A ref is identified by the media it names. */
    override fun equals(other: Any?) = other is MediaRef && other.mediaId == mediaId
    /**
     * Matches equals(): refs with one mediaId hash alike even when keys, poster or isPreview
     * differ. The preview and content refs of one attachment therefore collapse to one entry in a
     * set or map.
     */
    override fun hashCode() = mediaId.hashCode()
}
