package com.seldaro.ai.db

import com.seldaro.ai.model.MessageImage
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import kotlin.math.max
import kotlin.time.Clock

/**
 * Private top-level constant, so other files can declare their own TAG without clashing.
 */
private const val TAG = "ConversationImageStore"

/**
 * Persistence for conversation images: payloads are written to file-backed sidecars beside the
 * database (or kept inline in the row when that fails) and rebuilt from those rows on load.
 */
internal class ConversationImageStore(private val repository: AppDataRepository, private val fileSystem: FileSystem, private val databasePath: String) {
    /**
     * Persists every image that carries a payload as its own message image row, spilling the payload
     * to a sidecar file when possible and keeping it inline in the row otherwise. Images without a
     * payload are skipped.
     */
    suspend fun persist(conversationId: String, messageId: String, images: List<MessageImage>) {
        // The index counts skipped images too, so positions can have gaps: with [a without
        // payload, b], b is stored at position 1.
        images.forEachIndexed { position, image ->
            val payload = image.base64 ?: return@forEachIndexed
            val target = imageFilePath(image.id)
            // The sidecar is written before the row so the row can record filePath only when the
            // file exists, and keep the payload inline otherwise.
            val onDisk = writeSidecar(target, payload)
            // A failed insert is logged and the loop moves on to the next image.
            runCatching {
                repository.insertMessageImage(
                    MessageImageRecord(
                        id = image.id,
                        messageId = messageId,
                        conversationId = conversationId,
                        ordinal = position.toLong(),
                        mediaType = image.mediaType,
                        byteSize = if (image.byteSize > 0L) image.byteSize else MessageImage.decodedSize(payload),
                        filePath = if (onDisk) target else null,
                        base64 = if (onDisk) null else payload,
                        createdAt = Clock.System.now().toEpochMilliseconds(),
                    ),
                )
            }.onFailure { Logger.w("ConversationImageStore", "persisting image ${image.id} failed", it) }
        }
    }

    /**
     * Loads all message image rows for a conversation, grouped by message id.
     * Returns an empty map when loading fails.
     */
    suspend fun loadForConversation(conversationId: String): Map<String, List<MessageImage>> {
        // A failed load looks the same as a conversation with no images.
        return runCatching {
            repository.listMessageImagesForConversation(conversationId)
                .groupBy { it.messageId }
                .mapValues { (_, imgRows) ->
                    imgRows.map { row ->
                        MessageImage(
                            id = row.id,
                            mediaType = row.mediaType,
                            base64 = row.base64,
                            filePath = row.filePath,
                            byteSize = row.byteSize,
                        )
                    }
                }
        }.onFailure { Logger.w("ConversationImageStore", "loading images for $conversationId failed", it) }
            .getOrDefault(emptyMap())
    }

    /**
     * Returns the base64 payload for an image, either inline or read from its sidecar file.
     * Returns null when neither is available or the sidecar content is blank.
     */
    suspend fun loadPayload(image: MessageImage): String? {
        // An inline payload always wins over a sidecar.
        image.base64?.let { return it }
        val path = image.filePath ?: return null
        return runCatching { fileSystem.readFile(path) }
            .onFailure { Logger.w("ConversationImageStore", "reading image sidecar $path failed", it) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
    }

    /** Deletes every sidecar file and image row for the conversation. */
    suspend fun deleteForConversation(conversationId: String) {
        // Paths are read from the rows, so they must be listed before the rows are deleted. A
        // failed file delete does not stop the others.
        runCatching { repository.messageImagePathsForConversation(conversationId) }
            .onFailure { Logger.w("ConversationImageStore", "listing image sidecars for $conversationId failed", it) }
            .getOrDefault(emptyList())
            .forEach { path ->
                runCatching { fileSystem.deleteFile(path) }
                    .onFailure { Logger.w("ConversationImageStore", "deleting image sidecar $path failed", it) }
            }
        // Rows are deleted even when listing or deleting sidecars failed.
        runCatching { repository.deleteMessageImagesForConversation(conversationId) }
            .onFailure { Logger.w("ConversationImageStore", "deleting image rows for $conversationId failed", it) }
    }

    /** Writes [payload] to [target]; true only when the write succeeded and the file exists afterwards. */
    private suspend fun writeSidecar(target: String, payload: String): Boolean {
        val written = runCatching {
            fileSystem.writeFile(target, payload)
        }.onFailure {
            Logger.w("ConversationImageStore", "image spill to $target failed", it)
        }
        if (!written.isSuccess) return false
        // A write that reports success but leaves no file counts as a failure.
        return runCatching { fileSystem.fileExists(target) }.getOrDefault(false)
    }

    /**
     * Deterministic sidecar path beside the database for [id]. Any separator or other
     * character outside `[A-Za-z0-9_-]` is stripped from the id component so an id
     * can never traverse out of the sidecar directory.
     */
    internal fun imageFilePath(id: String): String {
        // Either separator style is accepted, and the result is -1 when neither occurs. For
        // "C:\\x\\app.db" with id "a/b.c" the path is "C:\\x/chat-image-abc.b64".
        val separator = max(databasePath.lastIndexOf('/'), databasePath.lastIndexOf('\\'))
        val safeId = id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        val leaf = "chat-image-$safeId.b64"
        // With no separator, or one only at index 0, the bare leaf is used.
        if (separator <= 0) return leaf
        return databasePath.substring(0, separator) + "/" + leaf
    }
}
