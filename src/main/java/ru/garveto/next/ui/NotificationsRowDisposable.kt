/*
 * Returned from a DisposableEffect so that, when the effect leaves composition, the given observer
 * is detached from the owner's lifecycle.
 */
package ru.garveto.next.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class NotificationsRowDisposable(
  private val owner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    owner.lifecycle.removeObserver(observer)
  }
}
