package com.seldaro.ai.platform

import com.seldaro.ai.ai.MediaKind
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Dispatcher for blocking file and content-resolver reads. */
internal val ioDispatcher: CoroutineDispatcher get() = Dispatchers.IO

private val DOCUMENT_TYPES = setOf(
    "application/pdf", "text/plain", "text/markdown", "text/csv", "application/json",
)

private val TYPE_BY_EXTENSION = mapOf(
    "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "webp" to "image/webp",
    "gif" to "image/gif", "bmp" to "image/bmp", "heic" to "image/heic", "heif" to "image/heif",
    "mp3" to "audio/mpeg", "wav" to "audio/wav", "m4a" to "audio/mp4", "ogg" to "audio/ogg",
    "flac" to "audio/flac", "mp4" to "video/mp4", "webm" to "video/webm", "mov" to "video/quicktime",
    "pdf" to "application/pdf", "txt" to "text/plain", "md" to "text/markdown", "csv" to "text/csv",
    "json" to "application/json",
)

/** The picker MIME patterns that admit each of [kinds]. */
internal fun acceptPatternsForKinds(kinds: Set<MediaKind>): List<String> = kinds.flatMap { kind ->
    when (kind) {
        MediaKind.IMAGE -> listOf("image/*")
        MediaKind.AUDIO -> listOf("audio/*")
        MediaKind.VIDEO -> listOf("video/*")
        MediaKind.DOCUMENT -> DOCUMENT_TYPES.toList()
    }
}

/** The [MediaKind] of a MIME type, or null when it is none of the supported kinds. */
internal fun mediaKindForType(mediaType: String): MediaKind? {
    val type = mediaType.substringBefore(';').trim().lowercase()
    return when {
        type.startsWith("image/") -> MediaKind.IMAGE
        type.startsWith("audio/") -> MediaKind.AUDIO
        type.startsWith("video/") -> MediaKind.VIDEO
        type in DOCUMENT_TYPES -> MediaKind.DOCUMENT
        else -> null
    }
}

/** The MIME type implied by a file name's extension, or null when it is not a known one. */
internal fun mediaTypeForFileName(fileName: String): String? {
    val ext = fileName.substringAfterLast('/').substringAfterLast('.', "").lowercase()
    return TYPE_BY_EXTENSION[ext]
}
