/*
 * Copies each Uri into an OutgoingFile, appending to the caller's list and carrying on past any
 * file that fails.
 */
package ru.garveto.next.ui

import android.content.Context
import android.net.Uri

import kotlin.jvm.internal.Ref

import ru.garveto.next.media.Outgoing
import ru.garveto.next.media.OutgoingFile

fun prepareUris(
    uris: List<Uri>,
    prepared: ArrayList<OutgoingFile>,
    context: Context,
    skipped: Ref.ObjectRef<String?>,
) {
    for (uri in uris) {
        try {
            prepared.add(Outgoing.fromUri(context, uri))
        } catch (e: Outgoing.TooLarge) {
            // skipped keeps only the latest failure message; a size-limit error names the file.
            skipped.element = "«" + e.name + "» больше 200 МБ — пока не отправить"
        } catch (e: Exception) {
            skipped.element = "Один файл не открылся"
        }
    }
}
