package ru.garveto.next.ui

import ru.garveto.next.AppGraph

// Push the current media preferences to the media layer.
internal fun applyMediaPrefs(graph: AppGraph) {
    // Delegates directly. Nothing is read or changed at this layer.
    graph.media.applyPrefs()
}
