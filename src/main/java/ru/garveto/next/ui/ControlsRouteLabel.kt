package ru.garveto.next.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.garveto.next.call.CallManager

// Подпись маршрута звука; текущий маршрут отмечается галочкой.
internal fun ControlsRouteLabel(
    route: CallManager.Route,
    ui: CallManager.CallUi,
    name: String,
): @Composable () -> Unit = {
    Text(
        text = if (route == ui.route) "$name  ✓" else name,
        color = CallTokens.text,
    )
}
