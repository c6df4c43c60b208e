package ru.garveto.next.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.AppGraph

/**
 * Keyboard action callback for the variant that also carries codeState and extraState. Everything
 * is forwarded by name to loginScreenWithCodeKeyboardGo together with the action scope. State
 * holders are shared references, not copies.
 */
class LoginWithCodeKeyboardGoAction(
    private val scope: CoroutineScope,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val codeState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val resultState: MutableState<AppSession?>,
    private val graph: AppGraph,
    private val extraState: MutableState<String?>,
) : (KeyboardActionScope) -> Unit {
    final override fun invoke(keyboardActionScope: KeyboardActionScope) {
        loginScreenWithCodeKeyboardGo(
            scope = scope, emailState = emailState, passwordState = passwordState,
            busyState = busyState, errorState = errorState, codeState = codeState,
            loadingState = loadingState, resultState = resultState, graph = graph,
            extraState = extraState, keyboardActionScope = keyboardActionScope,
        )
    }
}
