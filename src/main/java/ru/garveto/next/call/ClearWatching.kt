/*
 * Copies the voice UI state with its watching value set to null.
 */
package ru.garveto.next.call

internal object ClearWatching : (VoiceManager.VoiceUi) -> VoiceManager.VoiceUi {
  override fun invoke(it: VoiceManager.VoiceUi) = it.copy(watching = null)
}
