package ru.garveto.next.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

/** Files prepared for sending: the outgoing-media directory and what a file says about itself. */
object Outgoing {
    /** Largest file that can be sent. */
    const val MAX_BYTES = 200L * 1024 * 1024

    class TooLarge(val name: String) : Exception("«$name» больше 200 МБ")

    fun dir(context: Context): File = File(context.filesDir, "outgoing").apply { mkdirs() }

    /** Sizes, duration and a small inline preview, as far as the file gives them. */
    fun describe(
        context: Context,
        file: File,
        name: String,
        mime: String,
        kind: Attachment.Kind,
        durationSec: Double = 0.0,
    ): OutgoingFile {
        var w = 0; var h = 0; var dur = durationSec; var preview: ByteArray? = null
        when (kind) {
            Attachment.Kind.PHOTO -> {
                val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.path, o)
                w = maxOf(o.outWidth, 0); h = maxOf(o.outHeight, 0)
                preview = runCatching { inlinePreview(file, maxOf(w, h)) }.getOrNull()
            }
            Attachment.Kind.VIDEO, Attachment.Kind.VIDEO_NOTE -> runCatching {
                val mmr = MediaMetadataRetriever()
                try {
                    mmr.setDataSource(file.path)
                    fun num(key: Int) = mmr.extractMetadata(key)?.toDoubleOrNull()
                    w = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
                    h = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
                    if (dur <= 0.0) dur = (num(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: 0.0) / 1000.0
                } finally { mmr.release() }
            }
            else -> Unit
        }
        return OutgoingFile(file, name, mime, kind, w, h, dur, preview, null)
    }

    /** Copies a picked document into [dir]; over [MAX_BYTES] throws [TooLarge]. */
    fun fromUri(context: Context, uri: Uri): OutgoingFile {
        val resolver = context.contentResolver
        var name = uri.lastPathSegment?.substringAfterLast('/') ?: "file"
        var size = -1L
        resolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let { c.getString(it) }?.let { name = it }
                c.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 && !c.isNull(it) }?.let { size = c.getLong(it) }
            }
        }
        if (size > MAX_BYTES) throw TooLarge(name)
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        val out = File(dir(context), "pick-${UUID.randomUUID()}")
        val input = resolver.openInputStream(uri) ?: throw java.io.IOException("no stream")
        input.use { i -> out.outputStream().use { i.copyTo(it) } }
        if (out.length() > MAX_BYTES) { out.delete(); throw TooLarge(name) }
        val kind = when {
            mime.startsWith("image/") -> Attachment.Kind.PHOTO
            mime.startsWith("video/") -> Attachment.Kind.VIDEO
            else -> Attachment.Kind.FILE
        }
        return describe(context, out, name, mime, kind)
    }

    /** A small JPEG (64–127 px on the long side), shown until the photo itself loads. */
    private fun inlinePreview(file: File, longSide: Int): ByteArray? {
        if (longSide <= 0) return null
        var sample = 1
        while (longSide / (sample * 2) >= 64) sample *= 2
        val bmp = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 60, out)
        return out.toByteArray()
    }
}

/** One file ready to send; [poster] is the still frame of a video note. */
class OutgoingFile(
    val file: File,
    val name: String,
    val mime: String,
    val kind: Attachment.Kind,
    val width: Int,
    val height: Int,
    val durationSec: Double,
    val inlinePreview: ByteArray?,
    val poster: OutgoingFile?,
) {
    companion object {
        fun fromUri(context: Context, uri: Uri): OutgoingFile = Outgoing.fromUri(context, uri)
    }
}
