/*
 * Draws one conversation row of the forward picker from the filtered rows at a given index, with
 * avatar and title side by side in a clickable row. The current session token from the app graph
 * is handed to the avatar along with its URL.
 */
package ru.garveto.next.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garveto.next.AppGraph
import ru.garveto.next.chat.ConversationRow

/**
 * One row of the forward picker list: avatar and title of a conversation;
 * a click passes the conversation id to [onPick].
 */
@Composable
internal fun LazyItemScope.ForwardPickerItemContent(
    filtered: List<ConversationRow>,
    onPick: (String) -> Unit,
    graph: AppGraph,
    index: Int
) {
    // The index must lie within filtered; the row read here is also the one the click lambda
    // captures, so the picked id matches the row shown.
    val row = filtered[index]
    // Clickable comes before padding, so the touch area covers the padded space too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onPick(row.conversation.id) }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(
            url = row.avatarUrl,
            title = row.title,
            token = graph.session.current(),
            size = 36.dp
        )
        // Long titles stay on one line and end in an ellipsis.
        Text(
            row.title,
            fontSize = 15.sp,
            color = Palette.text,
            modifier = Modifier.padding(start = 10.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
