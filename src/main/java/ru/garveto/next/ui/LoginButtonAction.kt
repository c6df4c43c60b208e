package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.AppGraph

/**
 * Click callback forwarding to loginScreenButtonClick. Unlike the keyboard variant, it captures no
 * resultState, so it cannot hand one on.
 */
class LoginButtonAction(
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val graph: AppGraph,
) : () -> Unit {
    final override fun invoke() {
        loginScreenButtonClick(
            emailState = emailState, passwordState = passwordState, busyState = busyState,
            scope = scope, errorState = errorState, loadingState = loadingState, graph = graph,
        )
    }
}
