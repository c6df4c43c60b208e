package ru.garveto.next.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.media.Attachment
import ru.garveto.next.media.MediaRef
import ru.garveto.next.media.MediaStore

/**
 * Click callback that hands its captured scope, store, ref, context and attachment to
 * onFileRowTap.
 */
class FileRowTap(
    private val scope: CoroutineScope,
    private val store: MediaStore,
    private val ref: MediaRef,
    private val context: Context,
    private val attachment: Attachment,
) : () -> Unit {
    final override fun invoke() {
        onFileRowTap(
            scope = scope, store = store, ref = ref, context = context, attachment = attachment,
        )
    }
}
