package ru.garveto.next.ui

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

/**
 * Records the newest bubble's bottom edge, in root coordinates, in ImeProbe.
 */
val updateNewestBottom: (LayoutCoordinates) -> Unit = { ImeProbe.newestBottom = it.boundsInRoot().bottom }
