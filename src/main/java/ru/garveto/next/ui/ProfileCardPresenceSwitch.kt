/*
 * Binds a settings switch to the caller's presence state. Each toggle writes the new value both to
 * that state and to PresenceAlertsPref.
 */
package ru.garveto.next.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ProfileCardPresenceSwitch(
  context: Context,
  presence: MutableState<Boolean>,
) {
  SettingsSwitch(
    checked = presence.value,
    onCheckedChange = { on ->
      presence.value = on
      PresenceAlertsPref.set(context, on)
    },
  )
}
