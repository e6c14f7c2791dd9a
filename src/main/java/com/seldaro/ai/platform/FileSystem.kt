package com.seldaro.ai.platform

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** Host file access. Paths are absolute platform paths. */
interface FileSystem {
    /** Lets the user choose a directory; `null` when cancelled or when the target has no picker. */
    suspend fun pickDirectory(): String?

    suspend fun pickDirectory(title: String): String? = pickDirectory()

    /** Lets the user choose a file, optionally limited to [extensions] (no dot). */
    suspend fun pickFile(title: String = "", extensions: List<String> = emptyList()): String? = null

    /** `true` when the environment variable [value] is set to a non-empty value. */
    fun hasEnvironmentVariable(value: String): Boolean = !System.getenv(value).isNullOrEmpty()

    suspend fun readFile(path: String): String?

    suspend fun readFileBytes(path: String): ByteArray?

    suspend fun writeFile(path: String, content: String)

    /** The file's bytes in pieces of at most [chunkSize] bytes. */
    fun readFileChunks(path: String, chunkSize: Int = DEFAULT_CHUNK_SIZE): Flow<ByteArray> = flow {
        File(path).inputStream().use { input ->
            val buffer = ByteArray(chunkSize)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) emit(buffer.copyOf(read))
            }
        }
    }.flowOn(Dispatchers.IO)

    suspend fun listDirectory(path: String): List<FileEntry>

    suspend fun fileExists(path: String): Boolean

    suspend fun fileSize(path: String): Long

    suspend fun lastModified(path: String): Long

    suspend fun deleteFile(path: String): Boolean

    /** The canonical path, or `null` when it cannot be resolved. */
    suspend fun realPath(path: String): String?

    /** A persistable access token for [path]; `null` on targets without one. */
    fun createBookmark(path: String): ByteArray?

    fun resolveBookmark(bookmark: ByteArray): BookmarkResolution?

    /** Every supported file below [rootPath], skipping [ignoredDirectories] by name. */
    suspend fun walkDirectory(
        rootPath: String,
        ignoredDirectories: Set<String>,
        supportedExtensions: Set<String>,
    ): List<FileEntry>

    suspend fun createDirectories(path: String): Boolean

    companion object {
        const val DEFAULT_CHUNK_SIZE: Int = 64 * 1024
    }
}
