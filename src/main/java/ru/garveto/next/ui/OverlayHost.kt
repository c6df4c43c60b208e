package ru.garveto.next.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

// Screen-level overlay root. `Show { ... }` used anywhere in the composition
// draws its content in an ordered layer owned by this host. Topmost layer
// renders last; a layer leaves when its `Show` leaves the composition.
object OverlayHost {
    internal class Layer(val content: () -> (@Composable () -> Unit))
    internal val layers = mutableStateListOf<Layer>()

    /** Renders all live layers. */
    @Composable
    fun Render() {
        // `key` anchors every layer's slot to its `Layer` identity so its
        // composition state survives index shifts when another layer above it
        // appears or disappears.
        layers.forEach { layer ->
            key(layer) { layer.content()() }
        }
    }

    @Composable
    fun Show(content: @Composable () -> Unit) {
        val current by rememberUpdatedState(content)
        // The layer reads through current, so recomposing Show with a new lambda updates the same
        // layer instead of adding another.
        val entry = remember { Layer { current } }
        // Keyed on the remembered entry, so the layer is added once per Show lifetime and removed
        // when Show leaves.
        DisposableEffect(entry) {
            // Appending puts the newest Show last, so it renders topmost.
            layers += entry
            onDispose { layers -= entry }
        }
    }
}
