/*
 * Holds the quoted message shown above a reply; its id, sender id and attachment kind may be
 * absent.
 */
package ru.garveto.next.chat

data class ReplyPreview(
  val messageId: String?,
  val sender: String,
  val senderId: String?,
  val text: String,
  val attachmentKind: String?,
)
