package ru.garveto.next.chat

import java.time.Instant
import ru.garveto.next.media.MediaRef
import ru.garveto.next.media.StickerMeta

/** Строка таймлайна. */
data class ChatItem(
    val key: String,
    val serverId: String?,
    val clientMessageId: String?,
    val senderId: String?,
    val senderName: String,
    val text: String,
    val unavailable: Boolean,
    val createdAt: Instant,
    val mine: Boolean,
    val status: SendStatus?,
    val error: String? = null,
    val media: List<MediaRef> = emptyList(),
    val reply: ReplyPreview? = null,
    val edited: Boolean = false,
    val forwardedFrom: String? = null,
    val sticker: StickerMeta? = null,
)
