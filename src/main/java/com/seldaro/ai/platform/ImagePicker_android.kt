package com.seldaro.ai.platform

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.seldaro.ai.ai.MediaKind
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.withContext

/** Largest source image or media file that is read into memory. */
private const val MAX_SOURCE_BYTES = 67_108_864L

private const val TAG = "ImagePicker"

/** File extensions accepted by [readImageFile]. */
private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "webp", "gif", "bmp", "heic", "heif")

/** True once [AndroidImagePicker] has been registered. */
fun imagePickerSupported(): Boolean = AndroidImagePicker.isRegistered()

suspend fun pickImage(): PickedImage? {
    // A cancelled pick returns null before any context lookup or I/O happens.
    val uri = AndroidImagePicker.pick() ?: return null
    val context = AndroidAppContext.getOrNull() ?: return null
    return withContext(ioDispatcher) { readUri(context, uri) }
}

/**
 * Plain paths must be an existing file with an accepted extension and at most MAX_SOURCE_BYTES.
 * Content URIs skip the extension check, because readUri derives the type itself.
 */
@Suppress(
    "CyclomaticComplexMethod",
    "LongMethod",
    "NestedBlockDepth",
    "ReturnCount",
)
suspend fun readImageFile(path: String): PickedImage? = withContext(ioDispatcher) {
    // A `content://` URI is read via the resolver.
    if (path.startsWith("content://")) {
        val context = AndroidAppContext.getOrNull() ?: return@withContext null
        return@withContext readUri(context, Uri.parse(path))
    }
    val file = File(path)
    if (!file.isFile) return@withContext null
    // The extension is lowercased, so "PHOTO.JPG" passes as "jpg".
    if (file.extension.lowercase(java.util.Locale.ROOT) !in IMAGE_EXTENSIONS) return@withContext null
    // Check the size before reading.
    if (file.length() > MAX_SOURCE_BYTES) {
        Logger.w(TAG, "Refusing ${file.length()} B image (cap $MAX_SOURCE_BYTES B): ${file.name}")
        return@withContext null
    }
    // A read error becomes null, and the media type comes from the extension already validated
    // above.
    runCatching { PickedImage(file.readBytes(), mediaTypeForExtension(file.extension)) }
        .onFailure { Logger.w(TAG, "Could not read image file", it) }
        .getOrNull()
}

/**
 * Reads the bytes + media type behind [uri] via the content resolver. Returns null
 * when the URI is unreadable, empty, or larger than [MAX_SOURCE_BYTES]. A missing or
 * non-image MIME type falls back to the URI's extension.
 */
@Suppress(
    "ReturnCount",
    "TooGenericExceptionCaught",
    "SwallowedException",
    "NestedBlockDepth",
)
/**
 * Reads in 64 KiB chunks and counts the bytes, so an oversized stream is abandoned once it passes
 * the cap rather than buffered whole. A 64 MiB source takes 1,024 full reads.
 */
private fun readUri(context: Context, uri: Uri): PickedImage? = runCatching {
    val resolver = context.contentResolver
    val resolvedType = resolver.getType(uri)
    val bytes = resolver.openInputStream(uri)?.use { input ->
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1_024)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read <= 0) break
            total += read
            if (total > MAX_SOURCE_BYTES) {
                Logger.w(TAG, "Image exceeded $MAX_SOURCE_BYTES B; discarding")
                // Leaving the use block with null still closes the stream, and the null check
                // below then turns it into a null result.
                return@use null
            }
            out.write(buffer, 0, read)
        }
        out.toByteArray()
    }
    // Both a null stream from the resolver and a zero-byte read are treated as unreadable.
    if (bytes == null || bytes.isEmpty()) {
        return@runCatching null
    }
    // If the resolver reports something like "application/octet-stream" for ".../cat.png", the
    // type becomes "image/png". A URI with no dot yields an empty extension and so "image/jpeg".
    val mediaType = if (resolvedType != null && resolvedType.startsWith("image/")) {
        resolvedType
    } else {
        mediaTypeForExtension(
            uri.toString().substringAfterLast('.', "")
        )
    }
    PickedImage(bytes, mediaType)
}.onFailure { Logger.w(TAG, "Could not read picked image", it) }.getOrNull()

/**
 * Any unrecognised or empty extension falls back to "image/jpeg", so this function never returns
 * null.
 */
private fun mediaTypeForExtension(extension: String): String = when (extension.lowercase(java.util.Locale.ROOT)) {
    "png" -> "image/png"
    "jpg", "jpeg" -> "image/jpeg"
    "webp" -> "image/webp"
    "gif" -> "image/gif"
    "bmp" -> "image/bmp"
    "heic" -> "image/heic"
    "heif" -> "image/heif"
    else -> "image/jpeg"
}

// ── Multimodal media picker ──────────────────────────────────────────────────

/** True once [AndroidMediaPicker] has been registered. */
fun mediaPickerSupported(): Boolean = AndroidMediaPicker.isRegistered

suspend fun pickMedia(kinds: Set<MediaKind>): PickedMedia? {
    // An empty kind set returns null before the picker is launched.
    if (kinds.isEmpty()) return null
    val accept = acceptPatternsForKinds(kinds).toTypedArray()
    val uri = AndroidMediaPicker.pick(accept) ?: return null
    val context = AndroidAppContext.getOrNull() ?: return null
    return withContext(ioDispatcher) { readMediaUri(context, uri, kinds) }
}

@Suppress(
    "ReturnCount",
    "TooGenericExceptionCaught",
    "SwallowedException",
    "NestedBlockDepth",
)
/**
 * Settles the media type and kind before opening the stream, so a pick outside the requested kinds
 * is refused without reading any bytes.
 */
private fun readMediaUri(
    context: Context,
    uri: Uri,
    kinds: Set<MediaKind>,
): PickedMedia? = runCatching {
    val resolver = context.contentResolver
    val resolvedType = resolver.getType(uri)
    val displayName = queryDisplayName(context, uri)

    // Derive the media type from the picked MIME first, then the filename, then the URI.
    // A MIME that maps to no known kind is ignored.
    val mediaType = when {
        resolvedType != null && mediaKindForType(resolvedType) != null -> resolvedType
        displayName != null && mediaTypeForFileName(displayName) != null ->
            requireNotNull(mediaTypeForFileName(displayName))

        mediaTypeForFileName(uri.toString()) != null ->
            requireNotNull(mediaTypeForFileName(uri.toString()))

        else -> return@runCatching null
    }
    val pickedKind = mediaKindForType(mediaType) ?: return@runCatching null
    if (pickedKind !in kinds) {
        Logger.w(TAG, "Refusing picked $pickedKind (type $mediaType) not in requested kinds")
        return@runCatching null
    }

    val bytes = resolver.openInputStream(uri)?.use { input ->
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1_024)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read <= 0) break
            total += read
            if (total > MAX_SOURCE_BYTES) {
                Logger.w(TAG, "Media exceeded $MAX_SOURCE_BYTES B; discarding")
                return@use null
            }
            out.write(buffer, 0, read)
        }
        out.toByteArray()
    }
    if (bytes == null || bytes.isEmpty()) return@runCatching null
    // The display name may be null here. It is carried along as-is.
    PickedMedia(pickedKind, bytes, mediaType, displayName)
}.onFailure { Logger.w(TAG, "Could not read picked media", it) }.getOrNull()

/** The file's display name, or null when absent. */
private fun queryDisplayName(context: Context, uri: Uri): String? = runCatching {
    // A query that returns no cursor, no row or no DISPLAY_NAME column gives null. An exception
    // from the query also gives null, without logging.
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor ->
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0) cursor.getString(index) else null
            } else {
                null
            }
        }
}.getOrNull()
