/*
 * Draws one chat feed row by index and puts swipe-to-reply and long-press menu gestures on a
 * message bubble. ChatItemContent takes an index into items and picks a day chip or a selectable
 * message row, whose mode and check state come from the shared selection set. MessageBubble keeps
 * an animated offset and scale per message and draws its content through a graphics layer that
 * reads both.
 */
package ru.garveto.next.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.garveto.next.AppGraph
import ru.garveto.next.chat.ChatItem
import ru.garveto.next.data.Conversation
import ru.garveto.next.media.MediaRef

/** Item content for the chat feed: day chips and selectable message rows. */
internal class ChatItemContent(
    private val items: List<FeedEntry>,
    private val entries: List<FeedEntry>,
    private val selected: MutableState<Set<String>>,
    private val conversation: Conversation,
    private val ledger: MotionLedger,
    private val graph: AppGraph,
    private val replyTo: MutableState<ChatItem?>,
    private val editing: MutableState<ChatItem?>,
    private val query: String,
    private val viewing: MutableState<MediaRef?>,
    private val menuFor: MutableState<ChatItem?>,
    private val previewSticker: MutableState<String?>,
    private val hitKey: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // A non-empty selection set puts every message row into selection mode; onToggle is
        // remembered per entry and selection state, so the row keeps the same callback across
        // recompositions.
        when (val entry = items[i]) {
            is FeedEntry.Day -> DayChip(entry.day)
            is FeedEntry.Msg ->
                SelectableRow(
                    selectionMode = selected.value.isNotEmpty(),
                    selected = selected.value.contains(entry.item.key),
                    onToggle = remember(entry, selected) { toggleMessageSelection(entry, selected) },
                    content = {
                        ChatMessageRowContent(
                            entry, conversation, ledger, graph, replyTo, editing, query,
                            viewing, menuFor, previewSticker, hitKey, selected
                        ).Content()
                    },
                )
        }
    }
}

/**
 * The bubble's gestures around [content]: a swipe to the left past 64dp replies, a long press
 * shrinks the bubble a little and opens the menu. Off in selection mode, where a tap selects.
 */
@Composable
internal fun MessageBubble(
    enabled: Boolean,
    item: ChatItem,
    onMenu: () -> Unit,
    onReply: () -> Unit,
    content: @Composable () -> Unit,
) {
    val ctx = LocalContext.current
    val haptics = remember { HoldHaptics(ctx) }
    val scope = rememberCoroutineScope()
    // Keyed on item.key, so when a slot shows another message its offset restarts at 0 and its
    // scale at 1.
    val swipe = remember(item.key) { Animatable(0f) }
    val pressScale = remember(item.key) { Animatable(1f) }
    // The gestures outlive recompositions: they call the newest callbacks (an edited item's menu).
    val menu by rememberUpdatedState(onMenu)
    val reply by rememberUpdatedState(onReply)
    // With enabled false the bubble gets a bare Modifier, so neither pointer handler below is
    // installed.
    val gestures = if (!enabled) Modifier else Modifier
        .pointerInput(item.key, "swipe") {
            // The offset stays within -96dp..0, so right drags never move the bubble; at density
            // 2.5 the limit is -240px and the reply threshold in onDragEnd is -160px.
            val limit = 96.dp.toPx()
            detectHorizontalDragGestures(
                onDragEnd = {
                    if (swipe.value <= -64.dp.toPx()) { haptics.click(); reply() }
                    scope.launch { settleSwipeFirst(swipe) }
                },
                onDragCancel = { scope.launch { settleSwipeFirst(swipe) } },
            ) { change, dx ->
                change.consume()
                // Each delta snaps to the clamped sum, e.g. -50px plus dx -80px gives -130px; the
                // change is consumed so outer handlers see it as taken.
                scope.launch { snapSwipe(swipe, (swipe.value + dx).coerceIn(-limit, 0f)) }
            }
        }
        .pointerInput(item.key, "press") {
            awaitEachGesture {
                // requireUnconsumed = false tracks the press even if another handler already
                // consumed the down event.
                val down = awaitFirstDown(requireUnconsumed = false)
                val timeout = viewConfiguration.longPressTimeoutMillis
                // The bubble shrinks while the wait runs, and the shrink is cancelled once the
                // wait ends either way.
                val shrink = scope.launch { pressScaleDown(pressScale, timeout) }
                val released = withTimeoutOrNull(timeout) {
                    awaitLongPressRelease(PointerEventPass.Main, down, viewConfiguration.touchSlop)
                }
                shrink.cancel()
                // A null result, as when the timeout fires first, counts as a long press: a haptic
                // click, then the menu.
                if (released == null) {
                    haptics.click()
                    menu()
                    // With Float.MAX_VALUE as the slop, no movement distance can exceed it while
                    // this waits for release.
                    awaitLongPressRelease(PointerEventPass.Main, down, Float.MAX_VALUE)
                }
                // Scale springs back after every gesture, whether or not the menu opened.
                scope.launch { springBackPressScale(pressScale) }
            }
        }
    Box(
        gestures.graphicsLayer {
            translationX = swipe.value
            scaleX = pressScale.value
            scaleY = pressScale.value
        },
    ) { content() }
}
