package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.AppGraph

/**
 * Click callback forwarding to loginScreenAction15. Unlike the keyboard variant, it captures no
 * resultState, so it cannot hand one on.
 */
class LoginScreenLambda15(
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val graph: AppGraph,
) : () -> Unit {
    final override fun invoke() {
        loginScreenAction15(
            emailState = emailState, passwordState = passwordState, busyState = busyState,
            scope = scope, errorState = errorState, loadingState = loadingState, graph = graph,
        )
    }
}
