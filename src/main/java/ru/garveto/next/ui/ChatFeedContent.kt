package ru.garveto.next.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import ru.garveto.next.AppGraph
import ru.garveto.next.chat.ChatItem
import ru.garveto.next.data.Conversation
import ru.garveto.next.media.MediaRef

internal class ChatFeedContent(
    val items: List<FeedEntry>,
    val selected: MutableState<Set<String>>,
    val conversation: Conversation,
    val ledger: MotionLedger,
    val graph: AppGraph,
    val replyTo: MutableState<ChatItem?>,
    val editing: MutableState<ChatItem?>,
    val conversationId: String,
    val viewing: MutableState<MediaRef?>,
    val menuFor: MutableState<ChatItem?>,
    val previewSticker: MutableState<String?>,
    val hitKey: MutableState<String?>,
    val query: String,
) : (LazyListScope) -> Any? {
    /**
     * The LazyListScope comes last, after twelve captured values; seven of them are MutableState,
     * so their order must match chatFeedContent's parameters exactly.
     */
    override fun invoke(listScope: LazyListScope): Any? {
        return chatFeedContent(
            items, selected, conversation, ledger, graph, replyTo, editing, conversationId,
            viewing, menuFor, previewSticker, hitKey, query, listScope
        )
    }
}

/**
 * The feed, newest first for a reversed list: [items] are the entries in that order. The states
 * are the selection, reply, edit, viewed media, menu, sticker preview and search hit of the chat.
 */
internal fun chatFeedContent(
    items: List<FeedEntry>,
    selected: MutableState<Set<String>>,
    conversation: Conversation,
    ledger: MotionLedger,
    graph: AppGraph,
    replyTo: MutableState<ChatItem?>,
    editing: MutableState<ChatItem?>,
    @Suppress("UNUSED_PARAMETER") conversationId: String,
    viewing: MutableState<MediaRef?>,
    menuFor: MutableState<ChatItem?>,
    previewSticker: MutableState<String?>,
    hitKey: MutableState<String?>,
    query: String,
    scope: LazyListScope,
) {
    val content = ChatItemContent(
        items, items.asReversed(), selected, conversation, ledger, graph, replyTo, editing, query,
        viewing, menuFor, previewSticker, hitKey,
    )
    val key = ChatItemKey({ (it as FeedEntry).key }, items)
    scope.items(
        items.size,
        key = { key(it)!! },
        contentType = ChatItemContentType({ if (it is FeedEntry.Day) "day" else "msg" }, items),
    ) { i ->
        // The newest row reports its bottom edge for the IME probe.
        val item = this
        if (i == 0) Box(Modifier.onGloballyPositioned(updateNewestBottom)) { content(item, i) } else content(item, i)
    }
}
