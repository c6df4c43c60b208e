package ru.garveto.next.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.AppGraph

/**
 * Keyboard action callback that forwards its captured state holders and the action scope to
 * loginScreenKeyboardGo. Holders are passed by reference, so writes land in the screen's own
 * state.
 */
class LoginKeyboardGoAction(
    private val scope: CoroutineScope,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val graph: AppGraph,
    private val loadingState: MutableState<Boolean>,
    private val resultState: MutableState<AppSession?>,
) : (KeyboardActionScope) -> Unit {
    final override fun invoke(keyboardActionScope: KeyboardActionScope) {
        loginScreenKeyboardGo(
            scope = scope, emailState = emailState, passwordState = passwordState,
            busyState = busyState, errorState = errorState, graph = graph,
            loadingState = loadingState, resultState = resultState,
            keyboardActionScope = keyboardActionScope,
        )
    }
}
