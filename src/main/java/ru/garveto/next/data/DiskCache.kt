/*
 * Stores app data as JSON files in a cache folder under the app's files directory, with one file
 * per kind of data and one per chat. Each getter goes through read, which turns a missing or
 * undecodable file into null, so the caller gets an empty list or map. Each saver encodes its
 * value through write.
 */
package ru.garveto.next.data

import android.content.Context
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Дисковый кэш JSON-снимков.
 * - conversations   — список диалогов;
 * - previews        — превью (последнее сообщение) по id диалога;
 * - m-{id}          — последние сообщения чата;
 * - outbox          — очередь неотправленных сообщений (переживает закрытие приложения).
 *
 * Все файлы пишутся через tmp → rename.
 */
class DiskCache(context: Context) {
    /**
     * The folder is created when the cache is constructed, so later writes can find it.
     */
    private val dir = File(context.filesDir, "cache").apply { mkdirs() }

    fun conversations(): List<Conversation> =
        read("conversations.json", ListSerializer(Conversation.serializer())) ?: emptyList()

    fun saveConversations(list: List<Conversation>) =
        write("conversations.json", ListSerializer(Conversation.serializer()), list)

    fun previews(): Map<String, Message> =
        read("previews.json", MapSerializer(String.serializer(), Message.serializer())) ?: emptyMap()

    fun savePreviews(map: Map<String, Message>) =
        write("previews.json", MapSerializer(String.serializer(), Message.serializer()), map)

    fun messages(conversationId: String): List<Message> =
        read("m-$conversationId.json", ListSerializer(Message.serializer())) ?: emptyList()

    /**
     * Only the last KEEP_PER_CHAT entries are written: a list of 200 keeps entries 51 to 200.
     */
    fun saveMessages(conversationId: String, list: List<Message>) =
        write(
            "m-$conversationId.json",
            ListSerializer(Message.serializer()),
            list.takeLast(KEEP_PER_CHAT),
        )

    fun outbox(): List<OutboxItem> =
        read("outbox.json", ListSerializer(OutboxItem.serializer())) ?: emptyList()

    fun saveOutbox(list: List<OutboxItem>) =
        write("outbox.json", ListSerializer(OutboxItem.serializer()), list)

    /** Сбросить весь кэш. */
    fun clear() {
        // Deletes every file in the folder, including leftover .tmp files, but keeps the folder.
        // If listFiles returns null, nothing is deleted.
        dir.listFiles()?.forEach { it.delete() }
    }

    /**
     * runCatching with getOrNull turns any read or decode exception into null, the same result as
     * a missing file.
     */
    private fun <T> read(name: String, serializer: KSerializer<T>): T? = runCatching {
        val file = File(dir, name)
        if (!file.exists()) return@runCatching null
        appJson.decodeFromString(serializer, file.readText())
    }.getOrNull()

    /**
     * Locks on this instance, so two writes cannot fill the same tmp file at once. Reads take no
     * lock.
     */
    @Synchronized
    private fun <T> write(name: String, serializer: KSerializer<T>, value: T) {
        // Each target gets its own temporary file named after it, such as outbox.json.tmp.
        val tmp = File(dir, "$name.tmp")
        tmp.writeText(appJson.encodeToString(serializer, value))
        tmp.renameTo(File(dir, name))
    }

    private companion object {
        const val KEEP_PER_CHAT = 150
    }
}
