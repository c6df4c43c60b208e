package ru.garveto.next.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shows a small spinner while the login request is busy. */
internal class LoginScreenBusyIndicator(
    private val busy: MutableState<Boolean>,
) {
    // No @Composable function type as the supertype: the Compose compiler does not lower a class's
    // invoke to it, so the slot calls invoke directly.
    @Composable
    operator fun invoke() {
        // When idle nothing is emitted, so the slot takes no space. The spinner stays small at
        // 16dp with a 2dp stroke.
        if (loginScreenBusy(busy = busy)) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = AuthTokens.ghostText, strokeWidth = 2.dp,
            )
        }
    }
}
