/*
 * Builds a profile update from the edit form's text states and sends it to the API. On success,
 * the session's user is replaced with the server's reply. Errors are turned into toasts instead of
 * being thrown, and the saving flag is reset to false on every exit path.
 */
package ru.garveto.next.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.garveto.next.AppGraph
import ru.garveto.next.data.ApiException
import ru.garveto.next.data.ProfileUpdate

internal suspend fun saveProfile(
  graph: AppGraph,
  context: Context,
  name: MutableState<String>,
  status: MutableState<String>,
  bio: MutableState<String>,
  email: MutableState<String>,
  phone: MutableState<String>,
  contactEmail: MutableState<String>,
  city: MutableState<String>,
  site: MutableState<String>,
  saving: MutableState<Boolean>,
) {
  try {
    // Every field is trimmed, so " Anna " is sent as "Anna". A field holding only spaces is sent
    // as an empty string rather than left out.
    val body = ProfileUpdate(
      displayName = name.value.trim(),
      statusText = status.value.trim(),
      bio = bio.value.trim(),
      email = email.value.trim(),
      contactPhone = phone.value.trim(),
      contactEmail = contactEmail.value.trim(),
      contactCity = city.value.trim(),
      contactWebsite = site.value.trim(),
    )
    val updated = graph.api.updateProfile(body)
    // The session takes the user object returned by the server, not the local form values.
    graph.session.setUser(updated)
    Toast.makeText(context, "Профиль сохранён", Toast.LENGTH_SHORT).show()
  } catch (e: ApiException) {
    Toast.makeText(context, e.message ?: "Не удалось сохранить", Toast.LENGTH_LONG).show()
  } catch (e: Exception) {
    Toast.makeText(context, "Нет связи с сервером", Toast.LENGTH_SHORT).show()
  } finally {
    saving.value = false
  }
}
