/*
 * Takes the first visible index and the visible count, and prefetches non-video, non-file media
 * around that window.
 */
package ru.garveto.next.ui

import kotlinx.coroutines.flow.FlowCollector
import ru.garveto.next.AppGraph
import ru.garveto.next.media.Attachment

internal class MediaPrefetchCollector(
  private val entries: List<FeedEntry>,
  private val graph: AppGraph,
) : FlowCollector<Pair<Int, Int>> {
  override suspend fun emit(value: Pair<Int, Int>) {
    val (first, count) = value
    // The flow's indices count through the entries in reversed order.
    val feed = entries.asReversed()
    val from = (first - 6).coerceAtLeast(0)
    // For example, first 10 and count 5 give rows 4 up to 27, clamped to the feed size.
    val to = (first + count + 12).coerceAtMost(feed.size)
    if (from >= to) return
    // Each ref's poster is added next to it before the kind filter runs.
    val media = feed.subList(from, to).flatMap { e ->
      ((e as? FeedEntry.Msg)?.item?.media.orEmpty()).flatMap { r -> listOfNotNull(r, r.poster) }
    }.filter { it.attachment.kind != Attachment.Kind.VIDEO && it.attachment.kind != Attachment.Kind.FILE }
    graph.media.prefetch(media)
  }
}
