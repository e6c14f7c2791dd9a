/*
 * Implements the platform FileSystem on Android by working directly on path strings with
 * java.io.File, while the picker and bookmark operations return null or fall back to the interface
 * defaults. Reads give null unless the path is a regular file, and listing or walking a
 * non-directory gives an empty list. walkDirectory recurses through subdirectories, tracking
 * canonical paths so symlink loops are not followed. Only createDirectories switches to
 * Dispatchers.IO; the other suspend methods run on the caller's dispatcher.
 */
package com.seldaro.ai.platform

import android.content.Context
import com.seldaro.ai.common.Constants
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class AndroidFileSystem(
    private val context: Context,
) : FileSystem {

    /**
     * The no-argument overload always returns null, while the titled overload below defers to the
     * interface default.
     */
    override suspend fun pickDirectory(): String? = null

    override suspend fun pickDirectory(title: String): String? = super.pickDirectory(title)

    override fun hasEnvironmentVariable(value: String): Boolean = super.hasEnvironmentVariable(value)

    override suspend fun readFile(path: String): String? {
        val file = File(path)
        // A missing path and a directory both yield null instead of being read.
        return if (file.exists() && file.isFile) file.readText() else null
    }

    override suspend fun readFileBytes(path: String): ByteArray? {
        val file = File(path)
        return if (file.exists() && file.isFile) file.readBytes() else null
    }

    override suspend fun writeFile(path: String, content: String) {
        File(path).writeText(content)
    }

    override fun readFileChunks(
        path: String,
        chunkSize: Int,
    ): Flow<ByteArray> {
        return super.readFileChunks(path, chunkSize)
    }

    override suspend fun listDirectory(path: String): List<FileEntry> {
        val directory = File(path)

        if (!directory.exists() || !directory.isDirectory) {
            return emptyList()
        }

        // listFiles returns null on an I/O error, which ends in the empty list; the sort puts
        // directories first (false sorts before true), then names case-insensitively, so "src/",
        // "B.kt", "a.kt" come out as src, a.kt, B.kt.
        return directory.listFiles()
            ?.map { file ->
                FileEntry(
                    name = file.name,
                    path = file.absolutePath,
                    isDirectory = file.isDirectory,
                    sizeBytes = if (file.isFile) file.length() else 0,
                    lastModified = file.lastModified(),
                )
            }
            ?.sortedWith(
                compareBy<FileEntry> { !it.isDirectory }
                    .thenBy { it.name.lowercase() }
            )
            ?: emptyList()
    }

    override suspend fun fileExists(path: String): Boolean = File(path).exists()

    /**
     * For a missing path File.length returns 0, so absence is not distinguished from an empty
     * file; lastModified below behaves the same way.
     */
    override suspend fun fileSize(path: String): Long = File(path).length()

    override suspend fun lastModified(path: String): Long = File(path).lastModified()

    override suspend fun deleteFile(path: String): Boolean {
        val file = File(path)
        // Directories are never deleted here; they return false without a delete attempt.
        return file.isFile && file.delete()
    }

    override suspend fun realPath(path: String): String? {
        return try {
            File(path).canonicalPath
        } catch (e: Exception) {
            // Any failure to canonicalize, such as an I/O error, is reported as null.
            null
        }
    }

    override fun createBookmark(path: String): ByteArray? = null

    override fun resolveBookmark(bookmark: ByteArray): BookmarkResolution? = null

    override suspend fun pickFile(title: String, extensions: List<String>): String? =
        super.pickFile(title, extensions)

    override suspend fun walkDirectory(
        rootPath: String,
        ignoredDirectories: Set<String>,
        supportedExtensions: Set<String>,
    ): List<FileEntry> {
        val results = mutableListOf<FileEntry>()
        val root = File(rootPath)
        if (!root.exists() || !root.isDirectory) return results

        // Holds canonical paths of every directory already entered, including the root.
        val visited = HashSet<String>()

        // Falls back to the absolute path when canonicalization throws, so the walk still
        // proceeds.
        fun canonicalOf(file: File): String =
            try {
                file.canonicalPath
            } catch (e: Exception) {
                file.absolutePath
            }

        fun walk(directory: File) {
            directory.listFiles()?.forEach { file ->
                if (file.isDirectory) {
                    // Ignored names match the bare directory name at any depth and skip its whole
                    // subtree.
                    if (file.name !in ignoredDirectories) {
                        val canonical = canonicalOf(file)
                        // Guard against symlink cycles.
                        if (visited.add(canonical)) {
                            walk(file)
                        }
                    }
                } else if (file.isFile) {
                    // File.extension drops the dot, so "Main.KT" becomes "kt"; supportedExtensions
                    // must hold lowercase entries without dots.
                    val extension = file.extension.lowercase()
                    val matchesExtension = extension in supportedExtensions
                    // A file with no matching extension is still kept if its whole name is
                    // accepted here.
                    val matchesSpecialFilename = Constants.isSupportedFilename(file.name)

                    if (matchesExtension || matchesSpecialFilename) {
                        results += FileEntry(
                            name = file.name,
                            path = file.absolutePath,
                            isDirectory = false,
                            sizeBytes = file.length(),
                            lastModified = file.lastModified(),
                        )
                    }
                }
            }
        }

        // Seeding the root stops a link pointing back to it from re-walking the tree.
        visited += canonicalOf(root)
        walk(root)

        return results
    }

    override suspend fun createDirectories(path: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val dir = File(path)
            // mkdirs returns false when the directory already exists, so the isDirectory check
            // makes that case succeed.
            dir.mkdirs() || dir.isDirectory
        } catch (t: Throwable) {
            false
        }
    }
}
