/*
 * Decodes the image at a content Uri into a Bitmap, or null, by delegating to loadForCrop.
 */
package ru.garveto.next.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

suspend fun profileCardPickLoad(context: Context, uri: Uri): Bitmap? =
    loadForCrop(context, uri)
