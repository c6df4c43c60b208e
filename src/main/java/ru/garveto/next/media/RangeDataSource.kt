package ru.garveto.next.media

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec

// Ленивый DataSource для ExoPlayer: отдаёт байты по запросу ядра, читая
// видео чанками по Range через RangeReader, а не целым файлом.
class RangeDataSource(private val reader: RangeReader) : BaseDataSource(true) {
    private var uri: Uri? = null
    private var position = 0L
    private var remaining = 0L

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        transferInitializing(dataSpec)
        // Размер файла нужен для длины; длину не знаем, пока не прочитали.
        if (reader.size < 0) reader.read(0, ByteArray(1), 0, 1)
        position = dataSpec.position
        // An unset length means up to the end of the file: size 1000 at position 200 gives 800. A
        // server that answered without Content-Range leaves the size unknown, and so the length.
        remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            dataSpec.length
        } else if (reader.size < 0) {
            C.LENGTH_UNSET.toLong()
        } else {
            reader.size - position
        }
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        val n = reader.read(position, buffer, offset, if (remaining < 0) length else minOf(length.toLong(), remaining).toInt())
        if (n < 0) return C.RESULT_END_OF_INPUT
        position += n
        if (remaining > 0) remaining -= n
        bytesTransferred(n)
        return n
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        // Repeated close calls end the transfer only once per open.
        if (uri != null) {
            uri = null
            transferEnded()
        }
    }
}
