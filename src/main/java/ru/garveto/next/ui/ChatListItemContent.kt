/*
 * Renders the chat-list row at a given index. Voice conversations get a padded VoiceChannelRow;
 * all others get a ConversationRowView. Tapping a row calls onOpen with the conversation id. A
 * long press on a non-voice row checks chatDeleteOptions, and if deleting or leaving is allowed,
 * it plays a haptic click and writes the shared delete states.
 */
package ru.garveto.next.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.garveto.next.AppGraph
import ru.garveto.next.chat.ConversationRow
import ru.garveto.next.data.Conversation
import ru.garveto.next.data.UserPublic

internal class ChatListItemContent(
    private val items: List<ConversationRow>,
    private val graph: AppGraph,
    private val meState: State<UserPublic?>,
    private val haptics: HoldHaptics,
    private val onOpen: (String) -> Unit,
    private val deleteForState: MutableState<Conversation?>,
    private val deleteOpenState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must be within items, or this throws.
        val row = items[index]
        if (row.conversation.kind == "voice") {
            Box(Modifier.padding(horizontal = ListTokens.sidePadding.dp)) {
                // onOpen is passed twice: once bound to this row's id, and once raw so the row can
                // open other ids.
                VoiceChannelRow(
                    graph,
                    row,
                    graph.session.current(),
                    { onOpen(row.conversation.id) },
                    onOpen
                )
            }
        } else {
            // Reading meState here recomposes the row when the user changes.
            val myId = meState.value?.id
            ConversationRowView(
                row,
                graph.session.current(),
                myId,
                {
                    // Long press asks for deletion only when the user may delete or leave the chat.
                    val conversation = row.conversation
                    // This is re-read at press time, so the latest user is used, not the composed
                    // myId.
                    val me = meState.value
                    val meId = me?.id
                    // With no user, an empty id is passed.
                    val choice = chatDeleteOptions(
                        conversation,
                        meId ?: ""
                    )
                    if (choice.deleteForMe || choice.leave) {
                        haptics.click()
                        // The target conversation is set before the open flag.
                        deleteForState.value = row.conversation
                        deleteOpenState.value = true
                    }
                },
                { onOpen(row.conversation.id) }
            )
        }
    }
}
