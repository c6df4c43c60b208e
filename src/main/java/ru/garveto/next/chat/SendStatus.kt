/*
 * Lists the delivery states an outgoing message can be in.
 */
package ru.garveto.next.chat

enum class SendStatus { SENDING, SENT, READ, FAILED }
