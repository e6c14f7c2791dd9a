package com.seldaro.ai.indexer

import com.seldaro.ai.common.Constants
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.CrossReferenceInsert
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileImport
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.model.IndexedFile
import com.seldaro.ai.model.Symbol
import com.seldaro.ai.parser.CodeAnalyzer
import com.seldaro.ai.parser.ParserRegistry
import com.seldaro.ai.platform.FileEntry
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.util.sha256Hex
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlin.time.Clock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * Indexes a directory into the repository: every supported file is read, parsed by the
 * [ParserRegistry] parser for its language and stored with its symbols, chunks, imports, type
 * relations, call edges and metrics ([CodeAnalyzer] fills in what a parser leaves out). After the
 * files, a link pass resolves call edges and type relations by name, turns resolved imports into
 * file dependencies and records cross references; then [embedding] embeds new chunks.
 *
 * A file whose content hash is unchanged is left as stored; a changed file is replaced whole.
 */
class FileIndexer(
    internal val repository: AppDataRepository,
    internal val fileSystem: FileSystem,
    private val embedding: EmbeddingIndexer? = null,
) {

    /** Indexes every supported file under [directory] and drops stored files no longer on disk. */
    suspend fun indexDirectory(directory: IndexedDirectory, onProgress: suspend (IndexProgress) -> Unit = {}) =
        withContext(Dispatchers.IO) {
            if (!fileSystem.fileExists(directory.path)) throw IndexerError.DirectoryNotFound(directory.path)
            val disk = walkDirectoryFiltered(directory.path)
            val onDisk = disk.mapTo(HashSet()) { it.path }
            val gone = repository.existingFileHashes(directory.id).keys.filter { it !in onDisk }
            runPass(directory, disk, gone, disk, relinkAll = true, onProgress)
        }

    /**
     * Reindexes [paths] under [directory]: paths still on disk are indexed again, the others are
     * dropped. With [relinkAll] the link pass covers every file of the directory; without it the
     * changed files and those whose dependencies or references pointed into them.
     */
    suspend fun reindexFiles(
        directory: IndexedDirectory,
        paths: Collection<String>,
        relinkAll: Boolean,
        onProgress: suspend (IndexProgress) -> Unit = {},
    ) = withContext(Dispatchers.IO) {
        val wanted = paths.toSet()
        val disk = walkDirectoryFiltered(directory.path)
        val changed = disk.filter { it.path in wanted }
        val onDisk = changed.mapTo(HashSet()) { it.path }
        val gone = repository.existingFileHashes(directory.id).keys.filter { it in wanted && it !in onDisk }
        runPass(directory, changed, gone, disk, relinkAll, onProgress)
    }

    /** Supported files under [rootPath], skipping the ignored directories. */
    internal suspend fun walkDirectoryFiltered(rootPath: String): List<FileEntry> =
        fileSystem.walkDirectory(rootPath, Constants.ignoredDirectories, Constants.supportedExtensions)

    private suspend fun runPass(
        directory: IndexedDirectory,
        candidates: List<FileEntry>,
        gone: List<String>,
        allOnDisk: List<FileEntry>,
        relinkAll: Boolean,
        onProgress: suspend (IndexProgress) -> Unit,
    ) {
        val storedHashes = repository.existingFileHashes(directory.id)
        val storedIds = repository.fetchFileIdsAndPathsByDirectoryId(directory.id).associate { (id, path) -> path to id }
        val relative = relativePaths(directory.path, allOnDisk.map { it.path })
        val skips = SkipTally()
        val total = candidates.size + gone.size
        var processed = 0
        var newFiles = 0
        var updatedFiles = 0
        var removedFiles = 0
        var unchangedFiles = 0
        var failedFiles = 0
        val written = mutableSetOf<Long>()
        val relink = mutableSetOf<Long>()

        suspend fun report(current: String) = onProgress(
            IndexProgress(
                totalFiles = total, processedFiles = processed, currentFile = current, newFiles = newFiles,
                updatedFiles = updatedFiles, removedFiles = removedFiles, unchangedFiles = unchangedFiles,
                failedFiles = failedFiles, skippedFiles = skips.total, skipsByReason = skips.snapshot(),
            )
        )

        for (path in gone) {
            storedIds[path]?.let {
                if (!relinkAll) relink += linkedInto(directory, it, storedIds)
                repository.deleteFileWithMetadata(it)
            }
            removedFiles++
            processed++
            report(path)
        }

        for (entry in candidates) {
            val oldId = storedIds[entry.path]
            val outcome = try {
                val bytes = if (entry.sizeBytes > Constants.MAX_FILE_SIZE_BYTES) null else fileSystem.readFileBytes(entry.path)
                val content = bytes?.let { decodeUtf8(it) }
                when {
                    entry.sizeBytes > Constants.MAX_FILE_SIZE_BYTES -> FileOutcome.Skipped(SkipReason.TooLarge)
                    bytes == null -> FileOutcome.Skipped(SkipReason.Unreadable)
                    bytes.any { it == 0.toByte() } -> FileOutcome.Skipped(SkipReason.Binary)
                    content == null -> FileOutcome.Skipped(SkipReason.NotUtf8)
                    else -> {
                        val hash = sha256Hex(content)
                        if (oldId != null && storedHashes[entry.path] == hash) {
                            unchangedFiles++
                        } else {
                            if (oldId != null) {
                                if (!relinkAll) relink += linkedInto(directory, oldId, storedIds)
                                repository.deleteFileWithMetadata(oldId)
                            }
                            written += storeFile(directory, entry, relative.getValue(entry.path), content, hash, relative)
                            if (oldId != null) updatedFiles++ else newFiles++
                        }
                        FileOutcome.Indexed
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.w(TAG, "Indexing ${entry.path} failed: ${e.message}", e)
                FileOutcome.Failed(e.message)
            }
            when (outcome) {
                is FileOutcome.Skipped -> skips.record(outcome.reason)
                is FileOutcome.Failed -> failedFiles++
                FileOutcome.Indexed -> Unit
            }
            processed++
            report(entry.path)
            yield()
        }

        link(directory, if (relinkAll) null else written + relink)
        repository.updateDirectoryStats(
            directory.id, Clock.System.now().toEpochMilliseconds(), repository.countFilesForDirectory(directory.id),
        )
        if (skips.total > 0) Logger.i(TAG, "Skipped ${skips.describe()} in ${directory.path}")

        embedding?.let { indexer ->
            try {
                indexer.embedDirectory(directory.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The lexical index is complete without embeddings; semantic search falls back to text.
                Logger.w(TAG, "Embedding ${directory.path} failed: ${e.message}", e)
            }
        }
    }

    /** Ids of the files whose dependencies or references point into file [fileId]; they go with it. */
    private suspend fun linkedInto(directory: IndexedDirectory, fileId: Long, ids: Map<String, Long>): List<Long> =
        (repository.getDependentsOfFile(fileId).map { it.filePath } + repository.symbolsForFile(fileId).flatMap { symbol ->
            repository.findReferencesForSymbolNameInDirectory(symbol.name, directory.id).map { it.filePath }
        }).mapNotNull { ids[it] }

    /** [bytes] as UTF-8 text, or null when they are not valid UTF-8. */
    private fun decodeUtf8(bytes: ByteArray): String? = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
    } catch (e: CharacterCodingException) {
        null
    }

    /** Parses [content] and stores the file with everything found in it; returns the new file id. */
    private suspend fun storeFile(
        directory: IndexedDirectory,
        entry: FileEntry,
        relativePath: String,
        content: String,
        hash: String,
        relative: Map<String, String>,
    ): Long {
        val language = Constants.languageForFile(entry.name)
        val parsed = ParserRegistry.parser(language).parse(content)
        val symbols = parsed.symbols.map {
            Symbol(
                fileId = 0, name = it.name, kind = it.kind, lineNumber = it.lineNumber, signature = it.signature,
                endLine = it.endLine, parentSymbolId = it.parentIndex?.toLong(),
            )
        }
        val chunks = parsed.chunks.map {
            CodeChunk(
                fileId = 0, symbolId = it.symbolIndex?.toLong(), kind = it.kind, name = it.name,
                startLine = it.startLine, endLine = it.endLine, content = it.content,
            )
        }
        val imports = parsed.imports.map {
            FileImport(fileId = 0, importedName = it.name, importedPath = resolveImport(relativePath, it.name, relative), kind = it.kind)
        }
        return repository.insertFileWithMetadata(
            directoryId = directory.id,
            relativePath = relativePath,
            fullPath = entry.path,
            content = content,
            language = language,
            sizeBytes = entry.sizeBytes,
            modifiedDate = entry.lastModified,
            lastIndexed = Clock.System.now().toEpochMilliseconds(),
            contentHash = hash,
            symbols = symbols,
            chunks = chunks,
            imports = imports,
            typeRelations = parsed.typeRelations.ifEmpty { CodeAnalyzer.extractTypeRelations(parsed.symbols, language) },
            callEdges = parsed.callEdges.ifEmpty { CodeAnalyzer.extractCallEdges(parsed.symbols, parsed.chunks) },
            metrics = parsed.metrics ?: CodeAnalyzer.computeMetrics(content, parsed.symbols, parsed.chunks),
        )
    }

    /**
     * Links the directory's files to each other: call edges and type relations by name, file
     * dependencies from resolved imports, and cross references (each use of a known symbol name
     * outside its own declaration line). [only] limits dependencies and references to those files.
     */
    private suspend fun link(directory: IndexedDirectory, only: Set<Long>?) {
        repository.resolveCallEdges(directory.id)
        repository.resolveTypeRelations(directory.id)
        val files = repository.fetchFilesByDirectoryId(directory.id)
        val idByPath = files.associate { it.fullPath to it.id }
        val symbolByName = HashMap<String, Symbol>()
        for (file in files) {
            for (symbol in repository.symbolsForFile(file.id)) symbolByName.putIfAbsent(symbol.name, symbol)
        }
        for (file in files) {
            if (only != null && file.id !in only) continue
            repository.deleteFileDependenciesForFile(file.id)
            for (import in repository.getImportsForFile(file.id)) {
                val target = import.importedPath?.let { idByPath[it] } ?: continue
                if (target != file.id) repository.insertFileDependency(file.id, target)
            }
            repository.replaceCrossReferencesForFile(file.id, crossReferences(file, symbolByName))
            yield()
        }
    }

    private fun crossReferences(file: IndexedFile, symbolByName: Map<String, Symbol>): List<CrossReferenceInsert> {
        val refs = mutableListOf<CrossReferenceInsert>()
        file.content.orEmpty().lines().forEachIndexed { index, line ->
            val lineNumber = index + 1
            for (name in IDENTIFIER.findAll(line).map { it.value }.distinct()) {
                val symbol = symbolByName[name] ?: continue
                if (symbol.fileId == file.id && symbol.lineNumber == lineNumber) continue
                refs += CrossReferenceInsert(symbol.id, lineNumber.toLong(), line.trim().take(CONTEXT_CHARS))
            }
        }
        return refs
    }

    companion object {
        private const val TAG = "FileIndexer"
        private const val CONTEXT_CHARS = 200
        private val IDENTIFIER = Regex("[A-Za-z_][A-Za-z0-9_]*")

        /** Full path → path relative to [root], with `/` separators. */
        internal fun relativePaths(root: String, paths: List<String>): Map<String, String> {
            val prefix = root.replace('\\', '/').trimEnd('/') + "/"
            return paths.associateWith { it.replace('\\', '/').removePrefix(prefix) }
        }

        /**
         * The full path of the file an import names, or null when no file of the directory matches.
         * Relative imports (`./x`, `../x`) resolve against the importing file's folder; others match a
         * file whose path ends in the import, taken either as a path (`foo.h`) or as a dotted or
         * `::` module name (`com.acme.Util` → `com/acme/Util.*`).
         */
        internal fun resolveImport(fromRelative: String, name: String, relative: Map<String, String>): String? {
            val raw = name.trim().trim('"', '\'', '<', '>', ';')
            if (raw.isEmpty()) return null
            val candidates = if (raw.startsWith("./") || raw.startsWith("../")) {
                val parts = fromRelative.split('/').dropLast(1).toMutableList()
                for (part in raw.split('/')) {
                    when (part) {
                        ".", "" -> Unit
                        ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.lastIndex)
                        else -> parts += part
                    }
                }
                listOf(parts.joinToString("/"))
            } else {
                listOf(raw, raw.removeSuffix(".*").replace("::", "/").replace('.', '/'))
            }
            return relative.entries.firstOrNull { (_, rel) ->
                val stem = rel.substringBeforeLast('.')
                candidates.any { c -> rel == c || stem == c || rel.endsWith("/$c") || stem.endsWith("/$c") }
            }?.key
        }
    }
}
