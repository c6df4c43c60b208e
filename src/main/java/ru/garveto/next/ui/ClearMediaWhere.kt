/*
 * Passes a kind and chat filter unchanged to the media layer's clearWhere.
 */
package ru.garveto.next.ui

import ru.garveto.next.AppGraph

internal fun clearMediaWhere(graph: AppGraph, kind: String, chat: String) {
    graph.media.clearWhere(kind, chat)
}
