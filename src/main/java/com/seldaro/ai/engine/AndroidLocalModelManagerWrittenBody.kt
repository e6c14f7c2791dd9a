/*
 * Copies a ByteReadChannel into a file and feeds the same bytes to a MessageDigest, so the hash
 * covers exactly what was written. Progress goes out through emit at most once per 250 ms, and the
 * result carries the byte count plus the start of the body.
 */
package com.seldaro.ai.engine

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import kotlin.math.min

/** Streams [channel] to [target] + [digest], emitting throttled progress; returns bytes + header. */
internal suspend fun writeBody(
    target: File,
    channel: ByteReadChannel,
    digest: MessageDigest,
    emit: suspend (ModelDownloadState) -> Unit,
    declaredTotal: Long,
): AndroidLocalModelManager.DownloadedBody {
    target.parentFile?.mkdirs()
    RandomAccessFile(target, "rw").use { raf ->
        raf.setLength(0) // truncate any previous contents
        val buffer = ByteArray(256 * 1024)
        var total = 0L
        var header: ByteArray? = null
        // Starting at zero makes the first chunk always emit, since the current clock value is far
        // past 250.
        var lastEmitAt = 0L
        while (true) {
            val read = channel.readAvailable(buffer, 0, buffer.size)
            if (read <= 0) break
            // The header comes only from the first chunk, so if that read returns 10 bytes, the
            // header holds 10 bytes, not 64.
            if (header == null) header = buffer.copyOfRange(0, min(read, 64))
            raf.write(buffer, 0, read)
            digest.update(buffer, 0, read)
            total += read
            val now = System.currentTimeMillis()
            if (now - lastEmitAt >= 250) {
                // With a declared total of 0 or less, the fraction stays 0 while bytesDownloaded
                // still grows. coerceIn caps it at 1 if the body runs past the declared size.
                val fraction =
                    if (declaredTotal > 0) {
                        (total.toDouble() / declaredTotal).toFloat().coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                emit(
                    ModelDownloadState.Downloading(
                        fraction = fraction,
                        bytesDownloaded = total,
                        totalBytes = declaredTotal,
                    )
                )
                lastEmitAt = now
            }
        }
        return AndroidLocalModelManager.DownloadedBody(total, header)
    }
}
