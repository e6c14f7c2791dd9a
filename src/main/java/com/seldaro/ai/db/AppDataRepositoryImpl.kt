package com.seldaro.ai.db

import app.cash.sqldelight.TransactionCallbacks
import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.model.IndexedFile
import com.seldaro.ai.model.Symbol
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.FileImport
import com.seldaro.ai.model.TextSearchResult
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.model.SymbolSearchResult
import com.seldaro.ai.model.DirectoryOverview
import com.seldaro.ai.model.ProjectOverview
import com.seldaro.ai.platform.Logger
import kotlin.time.Instant
import com.seldaro.ai.parser.FileMetrics
import com.seldaro.ai.parser.ParsedCallEdge
import com.seldaro.ai.parser.ParsedTypeRelation
import com.seldaro.ai.model.CrossReferenceResult
import com.seldaro.ai.model.CallGraphEntry
import com.seldaro.ai.model.TypeChildResult
import com.seldaro.ai.model.TypeRelationResult
import com.seldaro.ai.model.DeadCodeResult
import com.seldaro.ai.model.DependencyResult
import com.seldaro.ai.model.FileMetricsResult
import com.seldaro.ai.model.ImpactAnalysisResult
import com.seldaro.ai.model.ProjectMetricsSummary
import com.seldaro.ai.knowledge.KnowledgeSyncSignals
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingAttemptRecord
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.TrainingMetricRow
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.trainingJson

/**
 * Wraps a single SeldaroDatabase. The optional fts helper is used only by searchText; when it is
 * null, text search returns LIKE results alone.
 */
class AppDataRepositoryImpl(
    private val database: SeldaroDatabase,
    private val fts: FtsSetup? = null,
) : AppDataRepository {

    // Shortcut to the generated query set.
    internal val q get() = database.seldaroAIQueries

    /**
     * Declared on TransactionCallbacks so it can only be called inside a transaction block, where
     * it reads the id of the row inserted just before in that same transaction. awaitAsOne fails
     * if the query yields no row.
     */
    private suspend fun TransactionCallbacks.lastInsertRowId(): Long =
        q.lastInsertRowId().awaitAsOne()

    // -------------------------------------------------------------------------
    // Directories
    // -------------------------------------------------------------------------

    override suspend fun fetchAllDirectories(): List<IndexedDirectory> =
        q.fetchAllDirectories()
            .awaitAsList()
            .map { it.toModel() }

    /**
     * Returns null when no directory has this id.
     */
    override suspend fun fetchDirectoryById(id: Long): IndexedDirectory? {
        return q.fetchDirectoryById(id).awaitAsOneOrNull()?.toModel()
    }

    /**
     * Returns null when no directory has this path; awaitAsOneOrNull throws if the query yields
     * more than one row.
     */
    override suspend fun fetchDirectoryByPath(path: String): IndexedDirectory? {
        return q.fetchDirectoryByPath(path).awaitAsOneOrNull()?.toModel()
    }

    /**
     * Returns the id of the directory row for path whether this call created it or it already
     * existed, so a second call with the same path returns the first row's id and does not apply
     * the new name, count or bookmark.
     */
    override suspend fun insertDirectory(
        path: String,
        name: String,
        lastIndexed: Long?,
        fileCount: Long,
        bookmark: ByteArray?,
    ): Long {
        q.insertDirectory(path, name, lastIndexed, fileCount, bookmark)
        // The insert is ignored when the path already exists, so the id is
        // looked up by path instead of taken from the insert.
        return q.fetchDirectoryIdByPath(path).awaitAsOneOrNull()
            ?: throw IllegalArgumentException("insertDirectory: could not resolve id for path=$path after INSERT OR IGNORE")
    }

    /**
     * The generated query takes the bookmark before the id, matching its parameter order.
     */
    override suspend fun updateDirectoryBookmark(id: Long, bookmark: ByteArray) {
        q.updateDirectoryBookmark(bookmark, id)
    }

    /**
     * Parameter order differs from the method: lastIndexed and fileCount first, id last.
     */
    override suspend fun updateDirectoryStats(id: Long, lastIndexed: Long?, fileCount: Long) {
        q.updateDirectoryStats(lastIndexed, fileCount, id)
    }

    /**
     * Issues one delete query for the directory row; this method removes no files, symbols or
     * other dependent rows itself.
     */
    override suspend fun deleteDirectory(id: Long) {
        q.deleteDirectory(id)
    }

    // -------------------------------------------------------------------------
    // Files
    // -------------------------------------------------------------------------

    override suspend fun fetchFileByPath(fullPath: String): IndexedFile? =
        q.fetchFileByPath(fullPath).awaitAsOneOrNull()?.toModel()

    /**
     * Loads full IndexedFile records, content included, for every file of the directory.
     */
    override suspend fun fetchFilesByDirectoryId(directoryId: Long): List<IndexedFile> =
        q.fetchFilesByDirectoryId(directoryId)
            .awaitAsList()
            .map { it.toModel() }

    /**
     * Maps each row to an (id, fullPath) pair and leaves out the other file fields.
     */
    override suspend fun fetchFileIdsAndPathsByDirectoryId(directoryId: Long): List<Pair<Long, String>> =
        q.fetchFileIdsAndPathsByDirectoryId(directoryId)
            .awaitAsList()
            .map { it.id to it.fullPath }

    /**
     * awaitAsOne expects exactly one count row.
     */
    override suspend fun countFilesForDirectory(directoryId: Long): Long =
        q.countFilesForDirectory(directoryId).awaitAsOne()

    /**
     * Keyed by fullPath; a null contentHash is stored in the map as an empty string. If two rows
     * share a path, associate keeps the later one.
     */
    override suspend fun existingFileHashes(directoryId: Long): Map<String, String> =
        q.existingFileHashes(directoryId).awaitAsList().associate { it.fullPath to it.contentHash.orEmpty() }

    /**
     * Keyed by fullPath with size and modified date per file; on a duplicate path the later row
     * wins.
     */
    override suspend fun existingFileMeta(directoryId: Long): Map<String, FileStatMeta> =
        q.existingFileMeta(directoryId).awaitAsList()
            .associate { it.fullPath to FileStatMeta(it.sizeBytes, it.modifiedDate) }

    /**
     * The insert and lastInsertRowId share one transaction, so the returned id is the row this
     * call created.
     */
    override suspend fun insertFile(
        directoryId: Long, relativePath: String, fullPath: String,
        content: String, language: String?, sizeBytes: Long?,
        modifiedDate: Long?, lastIndexed: Long?, contentHash: String?,
    ): Long = database.transactionWithResult {
        q.insertFile(
            directoryId = directoryId, relativePath = relativePath, fullPath = fullPath,
            content = content, language = language, sizeBytes = sizeBytes,
            modifiedDate = modifiedDate, lastIndexed = lastIndexed, contentHash = contentHash,
        )
        lastInsertRowId()
    }

    override suspend fun deleteFileById(fileId: Long) {
        q.deleteFileById(fileId)
    }

    override suspend fun deleteFilesForDirectory(directoryId: Long) {
        q.deleteFilesForDirectory(directoryId)
    }

    override suspend fun totalFileCount(): Long =
        q.totalFileCount().awaitAsOne()

    /**
     * Here parentSymbolId is a database row id, not a batch index as in insertFileWithMetadata.
     * The insert and the id read share one transaction.
     */
    override suspend fun insertSymbol(
        fileId: Long, name: String, kind: String, lineNumber: Long?,
        signature: String?, endLine: Long?, parentSymbolId: Long?,
    ): Long = database.transactionWithResult {
        q.insertSymbol(
            fileId = fileId, name = name, kind = kind, lineNumber = lineNumber,
            signature = signature, endLine = endLine, parentSymbolId = parentSymbolId,
        )
        lastInsertRowId()
    }

    override suspend fun deleteSymbolsForFile(fileId: Long) {
        q.deleteSymbolsForFile(fileId)
    }

    override suspend fun totalSymbolCount(): Long =
        q.totalSymbolCount().awaitAsOne()

    override suspend fun symbolCountForDirectory(directoryId: Long): Long =
        q.symbolCountForDirectory(directoryId).awaitAsOne()

    /**
     * Returns the symbols of one file mapped to Symbol, with line numbers narrowed to Int.
     */
    override suspend fun symbolsForFile(fileId: Long): List<Symbol> =
        q.symbolsForFile(fileId).awaitAsList().map { it.toModel() }


    // --- Chunks ---

    override suspend fun insertChunk(fileId: Long, symbolId: Long?, kind: String, name: String?, startLine: Long, endLine: Long, content: String, parentChunkId: Long?): Long =
        database.transactionWithResult {
            // Positional arguments must follow the generated query's parameter order: file,
            // symbol, kind, name, lines, content, parent.
            q.insertChunk(fileId, symbolId, kind, name, startLine, endLine, content, parentChunkId)
            lastInsertRowId()
        }

    override suspend fun deleteChunksForFile(fileId: Long) {
        q.deleteChunksForFile(fileId)
    }

    override suspend fun totalChunkCount(): Long = q.totalChunkCount().awaitAsOne()

    /**
     * Flattens each row into a string map for display: a null name becomes an empty string, line
     * numbers become decimal strings, and content_preview is taken as the query returns it.
     */
    override suspend fun listChunks(limit: Long, offset: Long): List<Map<String, String>> =
        q.listChunks(limit, offset).awaitAsList().map {
            mapOf(
                "kind" to it.kind,
                "name" to (it.name ?: ""),
                "startLine" to it.startLine.toString(),
                "endLine" to it.endLine.toString(),
                "content_preview" to it.contentPreview
            )
        }

    /**
     * fileId comes from the argument rather than the row, symbolId is always set to null, and
     * parentChunkId is not passed, so the CodeChunk default applies.
     */
    override suspend fun listChunksForFile(fileId: Long): List<CodeChunk> {
        return q.listChunksForFile(fileId).awaitAsList().map {
            CodeChunk(
                id = it.id,
                fileId = fileId,
                symbolId = null,
                kind = it.kind,
                name = it.name,
                startLine = it.startLine.toInt(),
                endLine = it.endLine.toInt(),
                content = it.content
            )
        }
    }

    /**
     * A null directoryId lists files of every directory; either branch fills the symbolCount field
     * with the row's chunkCount and narrows sizeBytes to Int.
     */
    override suspend fun listFilesWithChunks(directoryId: Long?, limit: Long, offset: Long): List<FileListResult> {
        return if (directoryId == null) {
            q.listFilesWithChunks(limit, offset).awaitAsList().map {
                FileListResult(
                    fullPath = it.fullPath,
                    relativePath = it.relativePath,
                    language = it.language,
                    sizeBytes = it.sizeBytes?.toInt(),
                    symbolCount = it.chunkCount.toInt()
                )
            }
        } else {
            q.listFilesWithChunksForDirectory(directoryId, limit, offset).awaitAsList().map {
                FileListResult(
                    fullPath = it.fullPath,
                    relativePath = it.relativePath,
                    language = it.language,
                    sizeBytes = it.sizeBytes?.toInt(),
                    symbolCount = it.chunkCount.toInt()
                )
            }
        }
    }

    /**
     * Returns a list because several chunks can carry the same symbol name.
     */
    override suspend fun getChunkBySymbolName(name: String): List<CodeChunk> =
        q.getChunkBySymbolName(name).awaitAsList().map { it.toModel() }

    /**
     * Narrows the name lookup to the file with this fullPath; still a list, as one file can hold
     * several chunks of that name.
     */
    override suspend fun getChunkBySymbolNameAndFile(name: String, fullPath: String): List<CodeChunk> =
        q.getChunkBySymbolNameAndFile(name, fullPath).awaitAsList().map { it.toModel() }

    // --- Imports ---

    override suspend fun insertImport(fileId: Long, importedName: String, importedPath: String, kind: String): Long =
        database.transactionWithResult {
            // The insert and the id read share one transaction so the returned id belongs to this
            // import.
            q.insertImport(fileId, importedName, importedPath, kind)
            lastInsertRowId()
        }


    override suspend fun deleteImportsForFile(fileId: Long) {
        q.deleteImportsForFile(fileId)
    }

    override suspend fun getImportsForFile(fileId: Long): List<FileImport> =
        q.getImportsForFile(fileId).awaitAsList().map { it.toModel() }

    /**
     * importedName may be null and is passed to the query unchanged; the result is a plain list of
     * strings from the query.
     */
    override suspend fun getImportedBy(importedPath: String, importedName: String?): List<String> =
        q.getImportedBy(importedPath, importedName).awaitAsList()

    /**
     * Returns nothing; the new dependency row id is not read back.
     */
    override suspend fun insertFileDependency(sourceFileId: Long, targetFileId: Long) {
        q.insertFileDependency(sourceFileId, targetFileId)
    }

    /**
     * Removes the dependency rows whose source is this file.
     */
    override suspend fun deleteFileDependenciesForFile(sourceFileId: Long) {
        q.deleteFileDependenciesForFile(sourceFileId)
    }

    // ─── Text Search ───────────────────────────────────────────────────

    override suspend fun searchText(
        query: String,
        directoryId: Long?,
        language: String?,
        limit: Long
    ): List<TextSearchResult> {
        // Use full-text search when FTS is set up.
        val ftsResults = if (fts != null) {
            // FTS hits carry only the two paths; the third field is an empty string, as in the
            // LIKE results.
            fts.searchChunkFiles(query, directoryId, language, limit)
                .map { TextSearchResult(it.fullPath, it.relativePath, "") }
        } else emptyList()

        // LIKE-based search always runs; its results are merged after the FTS hits.
        val likeResults = searchTextLike(query, directoryId, language, limit)

        // Without FTS hits the LIKE results are returned as the query produced them, with no merge
        // or extra cap.
        if (ftsResults.isEmpty()) return likeResults

        // Paths of the FTS hits, used to drop LIKE rows for files already listed.
        val ftsPaths = ftsResults.map { it.fullPath }.toSet()
        // FTS hits come first, then LIKE rows for other files, capped at limit. For limit 5, FTS
        // hits A, B and LIKE rows B, C, D, E, F give A, B, C, D, E.
        return (ftsResults + likeResults.filterNot { it.fullPath in ftsPaths }).take(limit.toInt())
    }

    // LIKE-based search, narrowed by directory and/or language when given.
    private suspend fun searchTextLike(
        query: String,
        directoryId: Long?,
        language: String?,
        limit: Long
    ): List<TextSearchResult> {
        // Wraps the query for a substring match; the same pattern is bound to two placeholders in
        // each generated query.
        val pattern = "%$query%"
        // Branches from most to least specific: directory and language, directory only, language
        // only, then no filter.
        if (directoryId != null && language != null) {
            // Both filters apply together, with limit last.
            return q.searchTextWithDirectoryAndLanguage(
                pattern, pattern, directoryId, language, limit
            ).awaitAsList().map { TextSearchResult(it.fullPath, it.relativePath, "") }
        } else if (directoryId != null) {
            return q.searchTextWithDirectory(
                pattern, pattern, directoryId, limit
            ).awaitAsList().map { TextSearchResult(it.fullPath, it.relativePath, "") }
        } else if (language != null) {
            return q.searchTextWithLanguage(
                pattern, pattern, language, limit
            ).awaitAsList().map { TextSearchResult(it.fullPath, it.relativePath, "") }
        }
        // Reached only when neither filter is given.
        return q.searchTextBasic(pattern, pattern, limit)
            .awaitAsList().map { TextSearchResult(it.fullPath, it.relativePath, "") }
    }


    // ── Search ────────────────────────────────────────────────────────────────

    override suspend fun searchSymbols(
        query: String,
        kind: String?,
        directoryId: Long?,
        limit: Long,
        offset: Long,
    ): List<SymbolSearchResult> {
        // SQL LIKE pattern matching the query anywhere in the text
        val pattern = "%${query}%"
        // Picks one of four generated queries by which filters are non-null; there is no language
        // filter here. Inside run, this.kind reads the row's kind, because a bare kind would
        // resolve to the method's kind parameter, which takes precedence over the receiver's
        // member.
        return if (kind != null && directoryId != null) {
            // Both kind and directory filters apply.
            q.searchSymbolsWithKindAndDirectory(pattern, pattern, kind, directoryId, limit, offset)
                .awaitAsList()
                .map { it.run { SymbolSearchResult(name, this.kind, lineNumber?.toInt(), signature = signature, fullPath = fullPath, relativePath = relativePath) } }
        } else if (kind != null) {
            // Kind filter across all directories.
            q.searchSymbolsWithKind(pattern, pattern, kind, limit, offset)
                .awaitAsList()
                .map { it.run { SymbolSearchResult(name, this.kind, lineNumber?.toInt(), signature = signature, fullPath = fullPath, relativePath = relativePath) } }
        } else if (directoryId != null) {
            // Directory filter across all kinds.
            q.searchSymbolsWithDirectory(pattern, pattern, directoryId, limit, offset)
                .awaitAsList()
                .map { it.run { SymbolSearchResult(name, this.kind, lineNumber?.toInt(), signature = signature, fullPath = fullPath, relativePath = relativePath) } }
        } else {
            // No filter: substring match on the pattern only, with paging by limit and offset.
            q.searchSymbolsBasic(pattern, pattern, limit, offset)
                .awaitAsList()
                .map { it.run { SymbolSearchResult(name, this.kind, lineNumber?.toInt(), signature = signature, fullPath = fullPath, relativePath = relativePath) } }
        }
    }

    /**
     * All filters go to one generated query, with nulls passed through as they are.
     */
    override suspend fun listFiles(
        directoryId: Long?,
        pattern: String?,
        language: String?,
        limit: Long,
        offset: Long,
    ): List<com.seldaro.ai.model.FileListResult> {
        // Every non-null filter applies; the pattern is a glob against the full path.
        return q.listFilesFiltered(directoryId, pattern, language, limit, offset)
            .awaitAsList().map { it.toFileListResult() }
    }

    /**
     * Rows with a null language are dropped before the map is built, so the !! in associate cannot
     * fail.
     */
    override suspend fun languageCountsForDirectory(directoryId: Long): Map<String, Long> {
        return q.languageCountsForDirectory(directoryId)
            .awaitAsList()
            .filter { it.language != null }
            .associate { it.language!! to it.count }
    }

    /**
     * Returns the symbols of the file at fullPath with line numbers narrowed to nullable Int.
     */
    override suspend fun getFileStructure(fullPath: String): List<FileStructureEntry> {
        return q.getFileStructure(fullPath)
            .awaitAsList()
            .map { FileStructureEntry(it.name, it.kind, it.lineNumber?.toInt(), it.endLine?.toInt(), it.signature) }
    }


    /**
     * Not wrapped in a transaction: the totals and each directory's figures are read by separate
     * queries. With three directories this runs three total queries plus two per directory, nine
     * in all.
     */
    override suspend fun getProjectOverview(): ProjectOverview {
        // The directory rows are used directly here, without mapping to IndexedDirectory.
        val directories = q.fetchAllDirectories().awaitAsList()
        // Totals cover every directory and are narrowed to Int.
        val totalFiles = q.totalFileCount().awaitAsOne().toInt()
        val totalSymbols = q.totalSymbolCount().awaitAsOne().toInt()

        val dirOverviews = directories.map { dir ->
            // Rows without a language are skipped.
            val langCounts = q.languageCountsForDirectory(dir.id).awaitAsList()
                .mapNotNull { row -> row.language?.let { it to row.count.toInt() } }
                .toMap()
            // Symbols are counted live per directory, while the file count below comes from the
            // stored directory row.
            val symbolCount = q.symbolCountForDirectory(dir.id).awaitAsOne().toInt()
            // lastIndexed stays null when the directory has never been indexed; otherwise it is
            // converted from epoch milliseconds.
            DirectoryOverview(
                dir.name,
                dir.path,
                dir.fileCount.toInt(),
                langCounts,
                symbolCount,
                dir.lastIndexed?.let { Instant.fromEpochMilliseconds(it) }
            )
        }
        return ProjectOverview(dirOverviews, totalFiles, totalSymbols)
    }

    /**
     * The language column is not null-checked here, unlike languageCountsForDirectory.
     */
    override suspend fun symbolCountsByLanguage(): Map<String, Long> {
        return q.symbolCountsByLanguage()
            .awaitAsList()
            .associate { it.language to it.count }
    }

    /**
     * Wipes the code index in one transaction: rows that refer to chunks, symbols or files go
     * first, then chunks and symbols, then imports and dependencies, then files, with directories
     * last. Knowledge-graph, conversation, run, usage and training tables are not touched.
     */
    override suspend fun clearAll() {
        try {
            // If any clear fails, the transaction rolls back and no table is left half emptied.
            database.transaction {
                q.clearChunkEmbeddings()
                q.clearCrossReferences()
                q.clearTypeRelations()
                q.clearCallEdges()
                q.clearFileMetrics()
                q.clearChunks()
                q.clearSymbols()
                q.clearImports()
                q.clearFileDependencies()
                q.clearAllFiles()
                q.clearAllDirectories()
            }
        } catch (e: Exception) {
            // The failure is logged and then rethrown, so callers still see it.
            Logger.e("AppDataRepository", "clearAll failed", e)
            throw e
        }
    }


    // Checks the index references in the batch, then writes the file, its symbols, chunks,
    // imports, type relations, call edges and metrics inside one transaction.
    override suspend fun insertFileWithMetadata(
        directoryId: Long,
        relativePath: String,
        fullPath: String,
        content: String,
        language: String?,
        sizeBytes: Long?,
        modifiedDate: Long?,
        lastIndexed: Long?,
        contentHash: String?,
        symbols: List<Symbol>,
        chunks: List<CodeChunk>,
        imports: List<FileImport>,
        typeRelations: List<ParsedTypeRelation>,
        callEdges: List<ParsedCallEdge>,
        metrics: FileMetrics?
    ): Long {
        // Batch sizes bound every index reference checked below.
        val symbolBatchSize = symbols.size
        // Chunk parents may refer only to chunks in this same batch.
        val chunkBatchSize = chunks.size

        // Pre-flight: every index reference must resolve inside this single batch.
        for ((i, c) in chunks.withIndex()) {
            // Runs before the transaction, so bad indexes fail with IllegalArgumentException and
            // nothing is written. With three chunks, parentChunkId 3 fails because only 0 to 2
            // exist.
            c.parentChunkId?.toInt()?.let { ref ->
                require(ref in 0 until chunkBatchSize) {
                    "chunks[$i].parentChunkId=$ref references unknown chunk index (size=$chunkBatchSize)"
                }
            }
            // A chunk's symbolId is an index into symbols, not a row id; for example 2 points at
            // the third symbol in this batch.
            c.symbolId?.toInt()?.let { ref ->
                require(ref in 0 until symbolBatchSize) {
                    "chunks[$i].symbolId=$ref references unknown symbol index (size=$symbolBatchSize)"
                }
            }
        }
        // Symbol parents are checked only for range here; their order is handled during insertion.
        for ((i, s) in symbols.withIndex()) {
            s.parentSymbolId?.toInt()?.let { ref ->
                require(ref in 0 until symbolBatchSize) {
                    "symbols[$i].parentSymbolId=$ref references unknown symbol index (size=$symbolBatchSize)"
                }
            }
        }
        // childSymbolIndex is a plain Int, so every relation is checked.
        for ((i, t) in typeRelations.withIndex()) {
            require(t.childSymbolIndex in 0 until symbolBatchSize) {
                "typeRelations[$i].childSymbolIndex=${t.childSymbolIndex} references unknown symbol index (size=$symbolBatchSize)"
            }
        }
        // Imports are not checked, as they carry no index references.
        for ((i, c) in callEdges.withIndex()) {
            require(c.callerSymbolIndex in 0 until symbolBatchSize) {
                "callEdges[$i].callerSymbolIndex=${c.callerSymbolIndex} references unknown symbol index (size=$symbolBatchSize)"
            }
        }

        // The try exists only to log failures with the file path before rethrowing.
        return try {
            // Any exception thrown inside rolls back the file and all rows written for it.
            database.transactionWithResult {
                // 1. File row.
                q.insertFile(
                    directoryId = directoryId,
                    relativePath = relativePath,
                    fullPath = fullPath,
                    content = content,
                    language = language,
                    sizeBytes = sizeBytes,
                    modifiedDate = modifiedDate,
                    lastIndexed = lastIndexed,
                    contentHash = contentHash
                )
                // Every row written below is keyed to this new file id.
                val fileId = lastInsertRowId()

                // 2. Symbols, preserving the tree structure by parent ordering.
                val symbolIdsByIndex = mutableMapOf<Int, Long>()
                // A parent is found only if it was inserted earlier in the loop. For the link to
                // be kept, the parent must come before its child in the list; a parent at a later
                // index passes the range check but is not yet in the map, so the symbol is stored
                // without a parent.
                for ((i, s) in symbols.withIndex()) {
                    // Maps the parent's batch index to the row id it received a few iterations
                    // earlier.
                    val parentDbId = s.parentSymbolId?.let { symbolIdsByIndex[it.toInt()] }
                    q.insertSymbol(
                        fileId = fileId,
                        name = s.name,
                        kind = s.kind,
                        lineNumber = s.lineNumber?.toLong(),
                        signature = s.signature,
                        endLine = s.endLine?.toLong(),
                        parentSymbolId = parentDbId
                    )
                    // Records this symbol's row id under its batch index for children, chunks,
                    // relations and call edges.
                    symbolIdsByIndex[i] = lastInsertRowId()
                }

                // 3. Chunks, mapping chunk and symbol indexes to DB rowids;
                //    a parent chunk must precede its children.
                val chunkIdByIndex = mutableMapOf<Int, Long>()
                // Unlike symbols, a chunk whose parent has not been inserted yet raises an error
                // and rolls back the file. For chunks [class with no parent, method with
                // parentChunkId 0], the method is stored with the class chunk's row id as its
                // parent.
                for ((i, c) in chunks.withIndex()) {
                    val parentDbId = c.parentChunkId?.toInt()?.let { ref ->
                        chunkIdByIndex[ref] ?: error(
                            "chunks[$i].parentChunkId=$ref not yet inserted; parent must precede child"
                        )
                    }
                    // All symbols are inserted by this point, so any index that passed the
                    // pre-check resolves.
                    val symbolDbId = c.symbolId?.toInt()?.let { ref ->
                        symbolIdsByIndex[ref] ?: error(
                            "chunks[$i].symbolId=$ref has no inserted symbol"
                        )
                    }
                    // The kind of the chunk goes into the query's chunkType parameter.
                    q.insertChunk(
                        fileId = fileId,
                        symbolId = symbolDbId,
                        chunkType = c.kind,
                        name = c.name,
                        startLine = c.startLine.toLong(),
                        endLine = c.endLine.toLong(),
                        content = c.content,
                        parentChunkId = parentDbId
                    )
                    // Records this chunk's row id so later chunks can use it as their parent.
                    chunkIdByIndex[i] = lastInsertRowId()
                }

                // 4. Imports.
                for (fi in imports) {
                    // The model's id and fileId are ignored; every import is tied to the new file
                    // id.
                    q.insertImport(
                        fileId = fileId,
                        importedName = fi.importedName,
                        importedPath = fi.importedPath,
                        importKind = fi.kind
                    )
                }

                // 5. Type relations.
                for ((i, tr) in typeRelations.withIndex()) {
                    // The error branch guards an index that has no inserted symbol.
                    val childDbId = symbolIdsByIndex[tr.childSymbolIndex] ?: error(
                        "typeRelations[$i] references unknown symbol index ${tr.childSymbolIndex} after insert"
                    )
                    // parentSymbolId starts as null and keeps only the parent name;
                    // resolveTypeRelations fills in the id later.
                    q.insertTypeRelation(
                        childSymbolId = childDbId,
                        parentName = tr.parentName,
                        parentSymbolId = null,
                        relation = tr.kind
                    )
                }

                // 6. Call edges.
                for ((i, ce) in callEdges.withIndex()) {
                    // The caller is mapped from batch index to row id like the other references.
                    val callerDbId = symbolIdsByIndex[ce.callerSymbolIndex] ?: error(
                        "callEdges[$i] references unknown symbol index ${ce.callerSymbolIndex} after insert"
                    )
                    // calleeSymbolId starts as null and keeps only the callee name;
                    // resolveCallEdges fills in the id later.
                    q.insertCallEdge(
                        callerSymbolId = callerDbId,
                        callerFileId = fileId,
                        calleeName = ce.calleeName,
                        calleeSymbolId = null,
                        lineNumber = ce.lineNumber.toLong()
                    )
                }

                // 7. File metrics (single row per file).
                if (metrics != null) {
                    // Skipped when metrics is null, so the file then has no metrics row.
                    q.insertOrReplaceFileMetrics(
                        fileId = fileId,
                        totalLines = metrics.totalLines.toLong(),
                        codeLines = metrics.codeLines.toLong(),
                        commentLines = metrics.commentLines.toLong(),
                        blankLines = metrics.blankLines.toLong(),
                        cyclomaticComplexity = metrics.cyclomaticComplexity.toLong(),
                        maxFunctionComplexity = metrics.maxFunctionComplexity.toLong(),
                        functionCount = metrics.functionCount.toLong(),
                        classCount = metrics.classCount.toLong(),
                        avgFunctionLength = metrics.avgFunctionLength
                    )
                }

                // The new file id is the transaction's result.
                fileId
            }
        } catch (e: Exception) {
            // The exception is logged with the file path and rethrown after the rollback.
            Logger.e(TAG, "insertFileWithMetadata failed for fullPath=$fullPath", e)
            throw e
        }
    }

    /**
     * TAG is used by insertFileWithMetadata; clearAll and deleteFileWithMetadata pass the same
     * text as a literal.
     */
    companion object {
        private const val TAG = "AppDataRepository"
    }


    /**
     * The insert and the id read share one transaction.
     */
    override suspend fun insertCrossReference(symbolId: Long, referencingFileId: Long, lineNumber: Long, context: String): Long {
        return database.transactionWithResult {
            q.insertCrossReference(symbolId, referencingFileId, lineNumber, context)
            lastInsertRowId()
        }
    }

    /**
     * Removes references found in this file, not references to symbols defined in it.
     */
    override suspend fun deleteCrossReferencesForFile(referencingFileId: Long) {
        q.deleteCrossReferencesForFile(referencingFileId)
    }

    override suspend fun replaceCrossReferencesForFile(referencingFileId: Long, references: List<CrossReferenceInsert>) {
        // Keep only the first reference for each (symbol, line) pair.
        val uniqueRefs = references.distinctBy { it.symbolId to it.lineNumber }
        // Delete and inserts share one transaction, so a failure leaves the file's old references
        // in place.
        database.transaction {
            // Removes every reference previously recorded for this file before the new set goes
            // in.
            q.deleteCrossReferencesForFile(referencingFileId)
            // Each unique reference is written with the method's referencingFileId, whatever file
            // the input came from.
            uniqueRefs.forEach { q.insertCrossReference(it.symbolId, referencingFileId, it.lineNumber, it.context) }
        }
    }

    /**
     * Matches by name only, so references to every symbol with this name in any directory are
     * returned.
     */
    override suspend fun findReferencesForSymbolName(name: String): List<CrossReferenceResult> {
        return q.findReferencesForSymbolName(name).awaitAsList().map { 
            CrossReferenceResult(it.symbolName, it.symbolKind, it.fullPath, it.relativePath, it.lineNumber.toInt(), it.context)
        }
    }

    /**
     * Removes the file's rows from every index table in one transaction; any failure rolls back
     * all of them.
     */
    override suspend fun deleteFileWithMetadata(fileId: Long) {
        try {
            // Dependent rows go first so the file row can be removed last.
            database.transaction {
                q.deleteCrossReferencesForFile(fileId)
                q.deleteCallEdgesForFile(fileId)
                q.deleteCrossReferencesForSymbol(fileId)
                q.deleteTypeRelationsForFile(fileId)
                q.deleteFileMetrics(fileId)
                q.deleteEmbeddingsForFile(fileId)
                q.deleteChunksForFile(fileId)
                q.deleteSymbolsForFile(fileId)
                q.deleteImportsForFile(fileId)
                q.deleteFileDependenciesForFile(fileId)
                // The file row goes last, after every table keyed by this file id.
                q.deleteFileById(fileId)
            }
        } catch (e: Exception) {
            Logger.e("AppDataRepository", "deleteFileWithMetadata FK violation for fileId=$fileId", e)
            throw e
        }
    }

    // ── Cross references ───────────────────────────────────────────────────────

    override suspend fun findReferencesForSymbolNameInDirectory(
        name: String,
        directoryId: Long
    ): List<CrossReferenceResult> = q.findReferencesForSymbolNameInDirectory(name, directoryId)
        .awaitAsList()
        .map { row ->
            CrossReferenceResult(
                symbolName  = row.symbolName,
                symbolKind  = row.symbolKind,
                filePath    = row.fullPath,
                relativePath = row.relativePath,
                lineNumber  = row.lineNumber.toInt(),
                context     = row.context
            )
        }

    /**
     * Counts the stored references to one symbol row.
     */
    override suspend fun crossReferenceCountForSymbol(symbolId: Long): Long =
        q.crossReferenceCountForSymbol(symbolId).awaitAsOne()

    // ── Type relations ─────────────────────────────────────────────────────────

    override suspend fun insertTypeRelation(
        childSymbolId: Long,
        parentName: String,
        parentSymbolId: Long?,
        kind: String
    ): Long = database.transactionWithResult {
        // The insert and the id read share one transaction.
        q.insertTypeRelation(childSymbolId, parentName, parentSymbolId, kind)
        lastInsertRowId()
    }

    /**
     * Removes the type relations recorded for this file's symbols.
     */
    override suspend fun deleteTypeRelationsForFile(fileId: Long) {
        q.deleteTypeRelationsForFile(fileId)
    }

    /**
     * Lists the types that name parentName as their parent, with the child's file, signature and
     * relation kind.
     */
    override suspend fun getChildrenOfType(parentName: String): List<TypeChildResult> =
        q.getChildrenOfType(parentName).awaitAsList().map { row ->
            TypeChildResult(
                childName  = row.childName,
                childKind  = row.childKind,
                lineNumber = row.lineNumber?.toInt(),
                signature  = row.signature,
                filePath   = row.fullPath,
                relativePath = row.relativePath,
                relationKind = row.relationKind
            )
        }

    /**
     * Only parent name and relation kind come from the query; the child and file fields are
     * always null.
     */
    override suspend fun getParentsOfType(symbolName: String): List<TypeRelationResult> =
        q.getParentsOfType(symbolName).awaitAsList().map { row ->
            TypeRelationResult(
                parentName  = row.parentName,
                relationKind = row.relationKind,
                childName   = null,
                childKind   = null,
                filePath    = null,
                relativePath = null
            )
        }

    /** Points each unresolved parent name at the first symbol of that name in the directory. */
    override suspend fun resolveTypeRelations(directoryId: Long) {
        // Long.MAX_VALUE as the limit loads every pending relation of the directory at once.
        val pending = unresolvedTypeRelations(directoryId, Long.MAX_VALUE)
        // One lookup query runs per distinct parent name, not per relation.
        val ids = symbolIdsByName(pending.map { it.parentName }, directoryId)
        // Relations whose parent name finds no symbol stay unresolved. For r1 and r2 naming "Base"
        // (found as 42) and r3 naming "Ext" (not found), only {r1 to 42, r2 to 42} is applied.
        applyTypeRelationResolutions(pending.mapNotNull { r -> ids[r.parentName]?.let { r.relationId to it } }.toMap())
    }

    /**
     * distinct keeps repeated names to a single query each; names that find no symbol are left out
     * of the map.
     */
    private suspend fun symbolIdsByName(names: List<String>, directoryId: Long): Map<String, Long> =
        names.distinct().mapNotNull { name ->
            q.symbolIdByNameInDirectory(name, directoryId).awaitAsOneOrNull()?.let { name to it }
        }.toMap()

    // ── Call graph edges ───────────────────────────────────────────────────────

    override suspend fun insertCallEdge(
        callerSymbolId: Long,
        callerFileId: Long,
        calleeName: String,
        calleeSymbolId: Long?,
        lineNumber: Long
    ): Long = database.transactionWithResult {
        // The insert and the id read share one transaction.
        q.insertCallEdge(callerSymbolId, callerFileId, calleeName, calleeSymbolId, lineNumber)
        lastInsertRowId()
    }

    /**
     * Removes the call edges recorded with this file as the caller.
     */
    override suspend fun deleteCallEdgesForFile(fileId: Long) {
        q.deleteCallEdgesForFile(fileId)
    }

    /**
     * Only the callee name, caller file and line come from the row; kind and signature are
     * always null here.
     */
    override suspend fun getCalleesForSymbol(symbolId: Long): List<CallGraphEntry> =
        q.getCalleesForSymbol(symbolId).awaitAsList().map { row ->
            CallGraphEntry(
                symbolName  = row.calleeName,
                symbolKind  = null,
                filePath    = row.callerFile,
                relativePath = row.callerFile,
                lineNumber  = row.lineNumber.toInt(),
                signature   = null
            )
        }


    /**
     * Carries the caller's signature from the row, unlike getCallersForSymbolId.
     */
    override suspend fun getCallersForSymbolName(name: String): List<com.seldaro.ai.model.CallGraphEntry> =
        q.getCallersForSymbolName(name).awaitAsList().map {
            com.seldaro.ai.model.CallGraphEntry(
                it.callerName, it.callerKind, it.fullPath, it.relativePath, it.callLine.toInt(), it.callerSignature,
            )
        }

    /**
     * signature is always null in these entries.
     */
    override suspend fun getCallersForSymbolId(symbolId: Long): List<com.seldaro.ai.model.CallGraphEntry> =
        q.getCallersForSymbolId(symbolId).awaitAsList().map {
            com.seldaro.ai.model.CallGraphEntry(
                it.callerName, it.callerKind, it.fullPath, it.relativePath, it.callLine.toInt(), null,
            )
        }

    /** Points each unresolved callee name at the first symbol of that name in the directory. */
    override suspend fun resolveCallEdges(directoryId: Long) {
        // Works like resolveTypeRelations, but on call edges keyed by callee name.
        val pending = unresolvedCallEdges(directoryId, Long.MAX_VALUE)
        val ids = symbolIdsByName(pending.map { it.calleeName }, directoryId)
        applyCallEdgeResolutions(pending.mapNotNull { e -> ids[e.calleeName]?.let { e.edgeId to it } }.toMap())
    }

    /**
     * Each pending edge keeps its id, caller file and callee name for later name lookup.
     */
    override suspend fun unresolvedCallEdges(directoryId: Long, limit: Long): List<UnresolvedCallEdge> =
        q.unresolvedCallEdgesForDirectory(directoryId, limit).awaitAsList().map {
            UnresolvedCallEdge(it.id, it.callerFileId, it.calleeName)
        }

    /**
     * Each pending relation keeps its id, the child's file and the parent name.
     */
    override suspend fun unresolvedTypeRelations(directoryId: Long, limit: Long): List<UnresolvedTypeRelation> =
        q.unresolvedTypeRelationsForDirectory(directoryId, limit).awaitAsList().map {
            UnresolvedTypeRelation(it.id, it.childFileId, it.parentName)
        }

    /**
     * An empty map returns before a transaction is opened.
     */
    override suspend fun applyCallEdgeResolutions(resolved: Map<Long, Long>) {
        if (resolved.isEmpty()) return
        // Calls the two-argument applyCallEdgeResolutions with this repository inside one
        // transaction, not this member again.
        database.transaction { applyCallEdgeResolutions(this@AppDataRepositoryImpl, resolved) }
    }

    /**
     * Same shape as applyCallEdgeResolutions: empty input returns early.
     */
    override suspend fun applyTypeRelationResolutions(resolved: Map<Long, Long>) {
        if (resolved.isEmpty()) return
        // Delegates to the two-argument function inside one transaction.
        database.transaction { applyTypeRelationResolutions(this@AppDataRepositoryImpl, resolved) }
    }

    /**
     * Arguments are positional and must match the query's column order, with avgFunctionLength
     * last.
     */
    override suspend fun insertOrReplaceFileMetrics(fileId: Long, metrics: com.seldaro.ai.parser.FileMetrics) {
        q.insertOrReplaceFileMetrics(
            fileId,
            metrics.totalLines.toLong(), metrics.codeLines.toLong(), metrics.commentLines.toLong(),
            metrics.blankLines.toLong(),
            metrics.cyclomaticComplexity.toLong(), metrics.maxFunctionComplexity.toLong(), metrics.functionCount.toLong(),
            metrics.classCount.toLong(), metrics.avgFunctionLength,
        )
    }

    /**
     * Removes the metrics row of one file.
     */
    override suspend fun deleteFileMetrics(fileId: Long) { q.deleteFileMetrics(fileId) }

    /**
     * Null when no metrics row exists for the file at fullPath.
     */
    override suspend fun getFileMetricsByPath(fullPath: String): com.seldaro.ai.model.FileMetricsResult? =
        q.getFileMetrics(fullPath).awaitAsOneOrNull()?.let {
            com.seldaro.ai.model.FileMetricsResult(
                filePath = it.fullPath, relativePath = it.relativePath, language = it.language,
                totalLines = it.totalLines.toInt(), codeLines = it.codeLines.toInt(),
                commentLines = it.commentLines.toInt(), blankLines = it.blankLines.toInt(),
                cyclomaticComplexity = it.cyclomaticComplexity.toInt(),
                maxFunctionComplexity = it.maxFunctionComplexity.toInt(),
                functionCount = it.functionCount.toInt(), classCount = it.classCount.toInt(),
                avgFunctionLength = it.avgFunctionLength,
            )
        }

    /**
     * Returns up to limit files whose complexity passes the threshold, using the query's ordering.
     */
    override suspend fun getFilesAboveComplexity(threshold: Long, limit: Long): List<com.seldaro.ai.model.FileMetricsResult> =
        q.getFilesAboveComplexity(threshold, limit).awaitAsList().map {
            com.seldaro.ai.model.FileMetricsResult(
                filePath = it.fullPath, relativePath = it.relativePath, language = it.language,
                totalLines = it.totalLines.toInt(), codeLines = it.codeLines.toInt(),
                commentLines = it.commentLines.toInt(), blankLines = it.blankLines.toInt(),
                cyclomaticComplexity = it.cyclomaticComplexity.toInt(),
                maxFunctionComplexity = it.maxFunctionComplexity.toInt(),
                functionCount = it.functionCount.toInt(), classCount = it.classCount.toInt(),
                avgFunctionLength = it.avgFunctionLength,
            )
        }


    // ‚îÄ‚îÄ METRICS SUMMARY ‚îÄ‚îÄ

    override suspend fun getMetricsSummary(directoryId: Long?): ProjectMetricsSummary {
        // Aggregate columns come back null when no metrics rows match and are turned into 0 or
        // 0.0, so an unindexed directory yields an all-zero summary.
        return if (directoryId == null) {
            // No directory selected — get a total summary across all project files
            val row = q.getMetricsSummaryAll().awaitAsOne()
            // maxComplexity is narrowed to Int and defaults to 0.
            ProjectMetricsSummary(
                totalFiles = row.fileCount.toInt(),
                totalLines = row.totalLines ?: 0L,
                totalCodeLines = row.totalCodeLines ?: 0L,
                totalCommentLines = row.totalCommentLines ?: 0L,
                totalBlankLines = row.totalBlankLines ?: 0L,
                avgComplexity = row.avgComplexity ?: 0.0,
                maxComplexity = row.maxComplexity?.toInt() ?: 0,
                totalFunctions = row.totalFunctions ?: 0L,
                totalClasses = row.totalClasses ?: 0L,
            )
        } else {
            // Directory is selected — get summary only for that directory's files
            val row = q.getMetricsSummaryForDirectory(directoryId).awaitAsOne()
            // Same mapping as the all-project branch, over one directory's rows.
            ProjectMetricsSummary(
                totalFiles = row.fileCount.toInt(),
                totalLines = row.totalLines ?: 0L,
                totalCodeLines = row.totalCodeLines ?: 0L,
                totalCommentLines = row.totalCommentLines ?: 0L,
                totalBlankLines = row.totalBlankLines ?: 0L,
                avgComplexity = row.avgComplexity ?: 0.0,
                maxComplexity = row.maxComplexity?.toInt() ?: 0,
                totalFunctions = row.totalFunctions ?: 0L,
                totalClasses = row.totalClasses ?: 0L,
            )
        }
    }

    /**
     * A null directoryId returns the metrics of every file; arguments are positional in
     * FileMetricsResult order.
     */
    override suspend fun getAllFileMetrics(directoryId: Long?): List<FileMetricsResult> {
        return if (directoryId == null) {
            q.getAllFileMetrics().awaitAsList().map { m ->
                FileMetricsResult(m.fullPath, m.relativePath, m.language, m.totalLines.toInt(), m.codeLines.toInt(), m.commentLines.toInt(), m.blankLines.toInt(), m.cyclomaticComplexity.toInt(), m.maxFunctionComplexity.toInt(), m.functionCount.toInt(), m.classCount.toInt(), m.avgFunctionLength)
            }
        } else {
            q.getAllFileMetricsForDirectory(directoryId).awaitAsList().map { m ->
                FileMetricsResult(m.fullPath, m.relativePath, m.language, m.totalLines.toInt(), m.codeLines.toInt(), m.commentLines.toInt(), m.blankLines.toInt(), m.cyclomaticComplexity.toInt(), m.maxFunctionComplexity.toInt(), m.functionCount.toInt(), m.classCount.toInt(), m.avgFunctionLength)
            }
        }
    }

    // ‚îÄ‚îÄ DEPENDENCIES ‚îÄ‚îÄ

    override suspend fun getDependenciesForFile(fileId: Long): List<DependencyResult> =
        q.getDependenciesForFile(fileId).awaitAsList()
            .map { DependencyResult(it.fullPath, it.relativePath) }

    /**
     * The reverse of getDependenciesForFile: files that depend on this one.
     */
    override suspend fun getDependentsOfFile(fileId: Long): List<DependencyResult> =
        q.getDependentsOfFile(fileId).awaitAsList()
            .map { DependencyResult(it.fullPath, it.relativePath) }

    // ‚îÄ‚îÄ DEAD CODE ‚îÄ‚îÄ

    override suspend fun findUnreferencedSymbols(directoryId: Long?, limit: Long): List<DeadCodeResult> {
        // A null directoryId searches every directory; both branches map rows the same way.
        return if (directoryId == null) {
            q.findUnreferencedSymbols(limit).awaitAsList().map {
                DeadCodeResult(it.name, it.kind, it.fullPath, it.relativePath, it.lineNumber?.toInt(), it.signature)
            }
        } else {
            q.findUnreferencedSymbolsForDirectory(directoryId, limit).awaitAsList().map {
                DeadCodeResult(it.name, it.kind, it.fullPath, it.relativePath, it.lineNumber?.toInt(), it.signature)
            }
        }
    }

    // ‚îÄ‚îÄ IMPACT ANALYSIS ‚îÄ‚îÄ

    override suspend fun analyzeImpact(symbolName: String): ImpactAnalysisResult {
        // Both lookups match by name only, so every symbol with this name in any directory counts.
        val references = findReferencesForSymbolName(symbolName)
        val callers = getCallersForSymbolName(symbolName)

        // Distinct file paths from references and callers together; a file in both lists counts
        // once.
        val affectedFiles = (references.map { it.filePath } + callers.map { it.filePath })
            .toSet()

        // Thresholds on the distinct file count: 3 files is LOW, 4 is MEDIUM, 11 is HIGH, 21 is
        // CRITICAL.
        val risk = when {
            affectedFiles.size > 20 -> "CRITICAL"
            affectedFiles.size > 10 -> "HIGH"
            affectedFiles.size > 3 -> "MEDIUM"
            else -> "LOW"
        }

        // The counts cover all rows, while the top lists keep the first 10 in query order.
        return ImpactAnalysisResult(
            symbolName = symbolName,
            directReferences = references.size,
            directCallers = callers.size,
            fileReferences = affectedFiles.size,
            riskLevel = risk,
            topReferences = references.take(10),
            topCallers = callers.take(10),
        )
    }


    // ─── Browse ─────────────────────────────────────────────────────────────────

    override suspend fun browseImports(limit: Long, offset: Long): List<Map<String, String>> =
        q.browseImports(limit, offset).awaitAsList().map { row ->
            mapOf(
                "id" to row.id.toString(),
                "fileId" to row.fileId.toString(),
                "importedName" to row.importedName,
                "importedPath" to (row.importedPath ?: ""),
                "kind" to (row.kind ?: ""),
                "relativePath" to row.relativePath,
            )
        }

    /**
     * Total import rows, for paging browseImports.
     */
    override suspend fun countImports(): Long = q.countImports().awaitAsOne()

    override suspend fun browseFileDependencies(limit: Long, offset: Long): List<Map<String, String>> =
        q.browseFileDependencies(limit, offset).awaitAsList().map { row ->
            mapOf(
                "id" to row.id.toString(),
                "sourceFileId" to row.sourceFileId.toString(),
                "targetFileId" to row.targetFileId.toString(),
                "sourcePath" to row.sourcePath,
                "targetPath" to row.targetPath,
            )
        }

    /**
     * Total dependency rows, for paging browseFileDependencies.
     */
    override suspend fun countFileDependencies(): Long = q.countFileDependencies().awaitAsOne()

    override suspend fun browseCrossReferences(limit: Long, offset: Long): List<Map<String, String>> =
        q.browseCrossReferences(limit, offset).awaitAsList().map { row ->
            mapOf(
                "id" to row.id.toString(),
                "symbolName" to row.symbolName,
                "lineNumber" to row.lineNumber.toString(),
                "context" to (row.context ?: ""),
                "relativePath" to row.relativePath,
            )
        }

    /**
     * Total cross-reference rows; nulls in context become empty strings in the browse map.
     */
    override suspend fun countCrossReferences(): Long = q.countCrossReferences().awaitAsOne()

    override suspend fun browseTypeRelations(limit: Long, offset: Long): List<Map<String, String>> =
        q.browseTypeRelations(limit, offset).awaitAsList().map { row ->
            mapOf(
                "id" to row.id.toString(),
                "childName" to row.childName,
                "parentName" to row.parentName,
                "kind" to row.kind,
                "relativePath" to row.relativePath,
            )
        }

    /**
     * Total type-relation rows for the matching browse call.
     */
    override suspend fun countTypeRelations(): Long = q.countTypeRelations().awaitAsOne()

    override suspend fun browseCallEdges(limit: Long, offset: Long): List<Map<String, String>> =
        q.browseCallEdges(limit, offset).awaitAsList().map { row ->
            mapOf(
                "id" to row.id.toString(),
                "callerName" to row.callerName,
                "calleeName" to row.calleeName,
                "lineNumber" to row.lineNumber.toString(),
                "relativePath" to row.relativePath,
            )
        }

    /**
     * Total call-edge rows for the matching browse call.
     */
    override suspend fun countCallEdges(): Long = q.countCallEdges().awaitAsOne()

    override suspend fun browseFileMetrics(limit: Long, offset: Long): List<Map<String, String>> =
        q.browseFileMetrics(limit, offset).awaitAsList().map { row ->
            mapOf(
                "relativePath" to row.relativePath,
                "language" to (row.language ?: ""),
                "totalLines" to row.totalLines.toString(),
                "codeLines" to row.codeLines.toString(),
                "commentLines" to row.commentLines.toString(),
                "complexity" to row.cyclomaticComplexity.toString(),
                "functions" to row.functionCount.toString(),
                "classes" to row.classCount.toString(),
            )
        }

    /**
     * Total metrics rows; the browse map above shows a subset of the metrics columns as strings.
     */
    override suspend fun countFileMetrics(): Long = q.countFileMetrics().awaitAsOne()

    // ─── Mappers ────────────────────────────────────────────────────────────────

    private fun Directories.toModel(): IndexedDirectory = IndexedDirectory(
        id = id,
        path = path,
        name = name,
        lastIndexed = lastIndexed?.let { Instant.fromEpochMilliseconds(it) },
        fileCount = fileCount.toInt(),
        bookmark = bookmark,
    )

    /**
     * modifiedDate and lastIndexed convert from epoch milliseconds when present; sizeBytes narrows
     * to Int.
     */
    private fun Files.toModel(): IndexedFile = IndexedFile(
        id = id,
        directoryId = directoryId,
        relativePath = relativePath,
        fullPath = fullPath,
        content = content,
        language = language,
        sizeBytes = sizeBytes?.toInt(),
        modifiedDate = modifiedDate?.let { Instant.fromEpochMilliseconds(it) },
        lastIndexed = lastIndexed?.let { Instant.fromEpochMilliseconds(it) },
        contentHash = contentHash,
    )

    /**
     * Line numbers narrow to Int; parentSymbolId stays a Long row id.
     */
    private fun Symbols.toModel(): Symbol = Symbol(
        id = id,
        fileId = fileId,
        name = name,
        kind = kind,
        lineNumber = lineNumber?.toInt(),
        signature = signature,
        endLine = endLine?.toInt(),
        parentSymbolId = parentSymbolId,
    )

    /**
     * Keeps symbolId and parentChunkId as stored, unlike listChunksForFile.
     */
    private fun Chunks.toModel(): CodeChunk = CodeChunk(
        id = id,
        fileId = fileId,
        symbolId = symbolId,
        kind = kind,
        name = name,
        startLine = startLine.toInt(),
        endLine = endLine.toInt(),
        content = content,
        parentChunkId = parentChunkId,
    )

    /**
     * Maps an import row one to one.
     */
    private fun Imports.toModel(): FileImport = FileImport(
        id = id,
        fileId = fileId,
        importedName = importedName,
        importedPath = importedPath,
        kind = kind,
    )

    /**
     * The four list-row mappers fill FileListResult the same way from differently generated row
     * types.
     */
    private fun ListFilesBasic.toFileListResult(): FileListResult = FileListResult(
        fullPath = fullPath,
        relativePath = relativePath,
        language = language,
        sizeBytes = sizeBytes?.toInt(),
        symbolCount = symbolCount.toInt(),
    )

    private fun ListFilesWithDirectory.toFileListResult(): FileListResult = FileListResult(
        fullPath = fullPath,
        relativePath = relativePath,
        language = language,
        sizeBytes = sizeBytes?.toInt(),
        symbolCount = symbolCount.toInt(),
    )

    private fun ListFilesWithPattern.toFileListResult(): FileListResult = FileListResult(
        fullPath = fullPath,
        relativePath = relativePath,
        language = language,
        sizeBytes = sizeBytes?.toInt(),
        symbolCount = symbolCount.toInt(),
    )


    private fun ListFilesWithLanguage.toFileListResult() = FileListResult(
        fullPath = fullPath,
        relativePath = relativePath,
        language = language,
        sizeBytes = sizeBytes?.toInt(),
        symbolCount = symbolCount.toInt(),
    )

    /**
     * Gathers a symbol's definition chunk, callers, callees and tests; each list is fetched only
     * when its cap is above zero.
     */
    override suspend fun getSymbolContext(
        name: String,
        maxCallers: Int,
        maxCallees: Int,
        maxTests: Int,
    ): SymbolContext {
        // Caps are clamped to 0 through 1000: 5000 becomes 1000 and -3 becomes 0, which skips the
        // query.
        val callers = maxCallers.coerceIn(0, 1000).toLong()
        val callees = maxCallees.coerceIn(0, 1000).toLong()
        val tests = maxTests.coerceIn(0, 1000).toLong()

        // Null when no chunk matches the name; the three lists are still gathered in that case.
        val symbolRow = q.chunkForSymbolName(name).awaitAsOneOrNull()
        val chunk = symbolRow?.let { row ->
            CodeChunk(
                id = row.id,
                fileId = row.fileId,
                symbolId = row.symbolId,
                kind = row.kind,
                name = row.name,
                startLine = row.startLine.toInt(),
                endLine = row.endLine.toInt(),
                content = row.content,
                parentChunkId = row.parentChunkId,
            )
        }

        // Null whenever no definition chunk was found.
        val filePath = symbolRow?.filePath

        val callersList = if (callers == 0L) {
            emptyList()
        } else {
            q.callersForSymbol(name, callers).awaitAsList().map {
                SymbolReference(it.fullPath, it.relativePath, it.lineNumber, it.context)
            }
        }
        val calleesList = if (callees == 0L) {
            emptyList()
        } else {
            // The name is bound to two placeholders of the query.
            q.calleesForSymbol(name, name, callees).awaitAsList().map {
                SymbolCallee(it.name, it.kind)
            }
        }
        val testsList = if (tests == 0L) {
            emptyList()
        } else {
            q.testsForSymbol(name, tests).awaitAsList().map {
                FilePathRef(it.fullPath, it.relativePath)
            }
        }

        // Any mix of found and empty parts can be returned; nothing here fails on a missing
        // definition.
        return SymbolContext(
            definitionChunk = chunk,
            definitionFilePath = filePath,
            callers = callersList,
            callees = calleesList,
            tests = testsList,
        )
    }

    /**
     * Wall-clock time in epoch milliseconds, used for entity and relation timestamps.
     */
    @OptIn(ExperimentalTime::class)
    private fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()

    /**
     * Find and write run in one transaction, so two entities with the same kind and name are not
     * created by this method.
     */
    override suspend fun upsertEntity(kind: String, name: String, summary: String, payload: String): Long {
        val id = database.transactionWithResult<Long> {
            val existing = q.kgFindEntityByKindAndName(kind, name).awaitAsOneOrNull()
            val now = nowMillis()
            // On update, summary, payload and updatedAt change; createdAt keeps its first value.
            if (existing != null) {
                q.kgUpdateEntity(
                    summary = summary,
                    payload = payload,
                    updatedAt = now,
                    id = existing.id,
                )
                existing.id
            } else {
                q.kgInsertEntity(
                    kind = kind,
                    name = name,
                    summary = summary,
                    payload = payload,
                    createdAt = now,
                    updatedAt = now,
                )
                // New entities get the same createdAt and updatedAt.
                lastInsertRowId()
            }
        }
        // Signals the write only after the transaction returns, so a failed write sends no signal.
        KnowledgeSyncSignals.notifyKgWrite(kind)
        return id
    }

    /**
     * limit is clamped to 1 through 1000, so 0 returns at most one entity.
     */
    override suspend fun listEntities(kind: String?, limit: Int): List<KgEntity> {
        val safeLimit = limit.coerceIn(1, 1000).toLong()
        return if (kind != null) {
            q.kgListEntitiesByKind(kind, safeLimit).awaitAsList().map { it.toKgEntity() }
        } else {
            q.kgListAllEntities(safeLimit).awaitAsList().map { it.toKgEntity() }
        }
    }


    /**
     * No transaction and no id returned; both ends are taken as given.
     */
    override suspend fun addRelation(fromId: Long, toId: Long, relation: String, payload: String?) {
        val now = nowMillis()
        q.kgInsertRelation(fromId, toId, relation, payload, now)
    }
    /**
     * The entity id is bound to two placeholders of the query.
     */
    override suspend fun relatedTo(entityId: Long): List<KgRelation> =
        q.kgRelationsForEntity(entityId, entityId).awaitAsList().map {
            KgRelation(it.id, it.fromId, it.toId, it.relation, it.payload, it.createdAt)
        }

    /**
     * Also carries the sync fields origin, remoteId and syncedAt.
     */
    private fun Kg_entities.toKgEntity(): KgEntity = KgEntity(
        id = id,
        kind = kind,
        name = name,
        summary = summary,
        payload = payload,
        createdAt = createdAt,
        updatedAt = updatedAt,
        origin = origin,
        remoteId = remoteId,
        syncedAt = syncedAt,
    )

    /**
     * Null when no entity has this kind and name.
     */
    override suspend fun findEntity(kind: String, name: String): KgEntity? =
        q.kgFindEntityByKindAndName(kind, name).awaitAsOneOrNull()?.toKgEntity()

    override suspend fun listSyncableEntities(): List<KgEntity> =
        q.listSyncableKgEntities().awaitAsList().map { it.toKgEntity() }

    /**
     * Positional arguments with id last.
     */
    override suspend fun updateTeamEntity(
        id: Long,
        summary: String?,
        payload: String?,
        updatedAt: Long,
        origin: String,
        remoteId: String?,
        syncedAt: Long,
    ) {
        q.kgUpdateTeamEntity(summary, payload, updatedAt, origin, remoteId, syncedAt, id)
    }

    /**
     * origin is always written as "team" for entities inserted here.
     */
    override suspend fun insertTeamEntity(
        kind: String,
        name: String,
        summary: String?,
        payload: String?,
        createdAt: Long,
        updatedAt: Long,
        remoteId: String?,
        syncedAt: Long,
    ): Long = database.transactionWithResult {
        // The insert and the id read share one transaction.
        q.kgInsertTeamEntity(kind, name, summary, payload, createdAt, updatedAt, "team", remoteId, syncedAt)
        lastInsertRowId()
    }

    /**
     * remoteId and syncedAt come first, id last.
     */
    override suspend fun markEntitySynced(id: Long, remoteId: String?, syncedAt: Long) {
        q.kgMarkEntitySynced(remoteId, syncedAt, id)
    }

    /**
     * Deletes the entity row with this id through one query.
     */
    override suspend fun deleteTeamEntity(id: Long) {
        q.kgDeleteTeamEntity(id)
    }

    /**
     * The cap here is 500, lower than the 1000 of listEntities, and the query text goes to the
     * query without LIKE wildcards being added.
     */
    override suspend fun searchEntities(query: String, limit: Int): List<KgEntity> {
        // SQLDelight's LIMIT is typed as kotlin.Long; clamp to a safe range.
        val safeLimit = limit.toLong().coerceIn(1L, 500L)
        return q.kgSearchEntities(query, safeLimit).awaitAsList().map { it.toKgEntity() }
    }

    /**
     * Maps between generated query rows and repository records. Every read and write goes through
     * q.
     */

    override suspend fun getKnowledgeSyncState(businessId: String?): KnowledgeSyncStateRow? {
        // businessId may be null and is passed to the query unchanged.
        return q.getKnowledgeSyncState(businessId)
            .awaitAsOneOrNull()
            ?.let {
                KnowledgeSyncStateRow(
                    businessId = it.businessId,
                    serverCursor = it.serverCursor,
                    lastPushAt = it.lastPushAt,
                    lastPullAt = it.lastPullAt,
                )
            }
    }

    /**
     * Writes the whole state row from the record's four fields.
     */
    override suspend fun setKnowledgeSyncState(state: KnowledgeSyncStateRow) {
        q.setKnowledgeSyncState(
            businessId = state.businessId,
            serverCursor = state.serverCursor,
            lastPushAt = state.lastPushAt,
            lastPullAt = state.lastPullAt,
        )
    }

    /**
     * Writes every field of the record as given.
     */
    override suspend fun insertAgentRun(run: AgentRunRecord) {
        q.insertAgentRun(
            id = run.id,
            title = run.title,
            prompt = run.prompt,
            model = run.model,
            providerId = run.providerId,
            status = run.status,
            source = run.source,
            startedAt = run.startedAt,
            completedAt = run.completedAt,
            inputTokens = run.inputTokens,
            outputTokens = run.outputTokens,
            costMicros = run.costMicros,
            transcriptJson = run.transcriptJson,
            transcriptPath = run.transcriptPath,
            editCount = run.editCount,
            agentId = run.agentId,
            agentVersion = run.agentVersion,
        )
    }

    /**
     * Updates status, counters and transcript fields of one run; id is bound last.
     */
    override suspend fun updateAgentRunStatus(
        id: String,
        status: String,
        completedAt: Long?,
        inputTokens: Long,
        outputTokens: Long,
        costMicros: Long,
        editCount: Long,
        transcriptJson: String?,
        transcriptPath: String?,
    ) {
        q.updateAgentRunStatus(
            status = status,
            completedAt = completedAt,
            inputTokens = inputTokens,
            outputTokens = outputTokens,
            costMicros = costMicros,
            editCount = editCount,
            transcriptJson = transcriptJson,
            transcriptPath = transcriptPath,
            id = id,
        )
    }

    /**
     * limit is clamped to 1 through 1000.
     */
    override suspend fun listAgentRuns(limit: Long): List<AgentRunRecord> =
        q.listAgentRuns(limit.coerceIn(1, 1000)).awaitAsList().map { it.toRecord() }

    /**
     * Null when no run has this id.
     */
    override suspend fun getAgentRunById(id: String): AgentRunRecord? =
        q.getAgentRunById(id).awaitAsOneOrNull()?.toRecord()

    /**
     * A negative keep becomes 0; each candidate carries its transcriptPath with the id.
     */
    override suspend fun listAgentRunsBeyond(keep: Long): List<AgentRunPruneCandidate> =
        q.listAgentRunIdsBeyond(keep.coerceAtLeast(0)).awaitAsList()
            .map { AgentRunPruneCandidate(it.id, it.transcriptPath) }

    /**
     * Returns without a query for an empty list.
     */
    override suspend fun deleteAgentRunsByIds(ids: List<String>) {
        if (ids.isEmpty()) return
        q.deleteAgentRunsByIds(ids)
    }

    /**
     * Maps every run column to the record one to one.
     */
    private fun Agent_runs.toRecord() = AgentRunRecord(
        id = id,
        title = title,
        prompt = prompt,
        model = model,
        providerId = providerId,
        status = status,
        source = source,
        startedAt = startedAt,
        completedAt = completedAt,
        inputTokens = inputTokens,
        outputTokens = outputTokens,
        costMicros = costMicros,
        transcriptJson = transcriptJson,
        transcriptPath = transcriptPath,
        editCount = editCount,
        agentId = agentId,
        agentVersion = agentVersion,
    )

    /**
     * isLocal is stored as 1 or 0.
     */
    override suspend fun insertModelCall(call: ModelCallRecord) {
        q.insertModelCall(
            createdAt = call.createdAt,
            source = call.source,
            providerId = call.providerId,
            modelId = call.modelId,
            inputTokens = call.inputTokens,
            outputTokens = call.outputTokens,
            isLocal = if (call.isLocal) 1L else 0L,
        )
    }


    /**
     * Reads isLocal back as true only for 1.
     */
    override suspend fun modelCallsSince(since: Long): List<ModelCallRecord> =
        q.modelCallsSince(since).awaitAsList().map {
            ModelCallRecord(
                createdAt = it.createdAt,
                source = it.source,
                providerId = it.providerId,
                modelId = it.modelId,
                inputTokens = it.inputTokens,
                outputTokens = it.outputTokens,
                isLocal = it.isLocal == 1L,
            )
        }

    /**
     * Sums come back null when no calls match and become 0; totalCalls is not null-checked.
     */
    override suspend fun modelCallStatsSince(since: Long): ModelCallStats {
        val r = q.modelCallStatsSince(since).awaitAsOne()
        return ModelCallStats(
            totalCalls = r.totalCalls,
            localCalls = r.localCalls ?: 0,
            totalInputTokens = r.totalInputTokens ?: 0,
            totalOutputTokens = r.totalOutputTokens ?: 0,
        )
    }

    /**
     * One group per model row from the query, with isLocal decoded from 1 or 0.
     */
    override suspend fun modelCallsByModelSince(since: Long): List<ModelCallGroup> =
        q.modelCallsByModelSince(since).awaitAsList().map {
            ModelCallGroup(
                modelId = it.modelId,
                providerId = it.providerId,
                isLocal = it.isLocal == 1L,
                calls = it.calls,
                inputTokens = it.inputTokens,
                outputTokens = it.outputTokens,
            )
        }

    override suspend fun countModelCalls(): Long = q.countModelCalls().awaitAsOne()

    /**
     * success is stored as 1 or 0.
     */
    override suspend fun insertToolCall(
        createdAt: Long,
        toolName: String,
        durationMs: Long,
        success: Boolean,
        tokenEstimate: Long,
    ) {
        q.insertToolCall(
            createdAt = createdAt,
            toolName = toolName,
            durationMs = durationMs,
            success = if (success) 1L else 0L,
            tokenEstimate = tokenEstimate,
        )
    }

    /**
     * With no calls since the cutoff, sums and firstCallAt become 0.
     */
    override suspend fun toolCallStatsSince(since: Long): ToolCallStats {
        val r = q.toolCallStatsSince(since).awaitAsOne()
        return ToolCallStats(
            totalCalls = r.totalCalls,
            successCalls = r.successCalls ?: 0,
            totalDurationMs = r.totalDurationMs ?: 0,
            totalTokenEstimate = r.totalTokenEstimate ?: 0,
            firstCallAt = r.firstCallAt ?: 0,
        )
    }

    /**
     * Maps each per-tool aggregate row as it comes.
     */
    override suspend fun toolCallsByToolSince(since: Long): List<ToolCallGroup> =
        q.toolCallsByToolSince(since).awaitAsList().map {
            ToolCallGroup(
                toolName = it.toolName,
                calls = it.calls,
                successes = it.successes,
                totalDurationMs = it.totalDurationMs,
                maxDurationMs = it.maxDurationMs,
                minDurationMs = it.minDurationMs,
                totalTokenEstimate = it.totalTokenEstimate,
            )
        }

    override suspend fun countToolCalls(): Long = q.countToolCalls().awaitAsOne()

    /**
     * Removes tool calls recorded before the cutoff.
     */
    override suspend fun deleteToolCallsBefore(before: Long) {
        q.deleteToolCallsBefore(before)
    }

    override suspend fun clearToolCalls() {
        q.clearToolCalls()
    }

    /**
     * Positional arguments in query order; the vector bytes are passed unchanged.
     */
    override suspend fun upsertChunkEmbedding(
        chunkId: Long,
        model: String,
        dims: Long,
        vector: ByteArray,
        contentHash: String,
        updatedAt: Long,
    ) {
        q.upsertChunkEmbedding(chunkId, model, dims, vector, contentHash, updatedAt)
    }

    /**
     * One hash row per stored chunk embedding in the directory.
     */
    override suspend fun embeddingHashesForDirectory(directoryId: Long): List<EmbeddingHashRow> =
        q.getEmbeddingHashes(directoryId).awaitAsList().map {
            EmbeddingHashRow(
                chunkId = it.chunkId,
                contentHash = it.contentHash,
                model = it.model,
            )
        }


    // A null directoryId lists the embeddings of every directory.
    override suspend fun listEmbeddings(directoryId: Long?): List<ChunkEmbeddingRecord> =
        if (directoryId == null) {
            // The chunk's name becomes chunkName in the record.
            q.listEmbeddingsAll().awaitAsList().map {
                ChunkEmbeddingRecord(
                    chunkId = it.chunkId,
                    model = it.model,
                    dims = it.dims,
                    vector = it.vector,
                    startLine = it.startLine,
                    endLine = it.endLine,
                    chunkName = it.name,
                    snippet = it.snippet,
                    fullPath = it.fullPath,
                    relativePath = it.relativePath,
                    language = it.language,
                )
            }
        } else {
            // Same mapping, limited to one directory's chunks.
            q.listEmbeddingsForDirectory(directoryId).awaitAsList().map {
                ChunkEmbeddingRecord(
                    chunkId = it.chunkId,
                    model = it.model,
                    dims = it.dims,
                    vector = it.vector,
                    startLine = it.startLine,
                    endLine = it.endLine,
                    chunkName = it.name,
                    snippet = it.snippet,
                    fullPath = it.fullPath,
                    relativePath = it.relativePath,
                    language = it.language,
                )
            }
        }

    // Keyset paging: returns up to pageSize embeddings whose chunk id follows afterChunkId.
    override suspend fun listEmbeddingsPage(
        directoryId: Long?,
        afterChunkId: Long,
        pageSize: Long,
    ): List<ChunkEmbeddingRecord> =
        if (directoryId == null) {
            // Keyset paging: to read every page, pass the chunkId of the last record as the next
            // afterChunkId.
            q.listEmbeddingsAllPaged(afterChunkId, pageSize).awaitAsList().map {
                ChunkEmbeddingRecord(
                    chunkId = it.chunkId,
                    model = it.model,
                    dims = it.dims,
                    vector = it.vector,
                    startLine = it.startLine,
                    endLine = it.endLine,
                    chunkName = it.name,
                    snippet = it.snippet,
                    fullPath = it.fullPath,
                    relativePath = it.relativePath,
                    language = it.language,
                )
            }
        } else {
            // Same paging with the directory filter applied.
            q.listEmbeddingsForDirectoryPaged(directoryId, afterChunkId, pageSize).awaitAsList().map {
                ChunkEmbeddingRecord(
                    chunkId = it.chunkId,
                    model = it.model,
                    dims = it.dims,
                    vector = it.vector,
                    startLine = it.startLine,
                    endLine = it.endLine,
                    chunkName = it.name,
                    snippet = it.snippet,
                    fullPath = it.fullPath,
                    relativePath = it.relativePath,
                    language = it.language,
                )
            }
        }

    /**
     * Removes the chunk embeddings of one file.
     */
    override suspend fun deleteEmbeddingsForFile(fileId: Long) {
        q.deleteEmbeddingsForFile(fileId)
    }

    /**
     * Counts all stored chunk embeddings.
     */
    override suspend fun countEmbeddings(): Long = q.countEmbeddings().awaitAsOne()

    override suspend fun upsertConversation(
        id: String,
        title: String,
        createdAt: Long,
        updatedAt: Long,
        messageCount: Long,
        businessId: String?,
        workspaceId: String?,
    ) {
        // Positional arguments in query order.
        q.upsertConversation(
            id,
            title,
            createdAt,
            updatedAt,
            messageCount,
            businessId,
            workspaceId,
        )
    }

    /**
     * title and updatedAt first, id last.
     */
    override suspend fun updateConversationTitle(id: String, title: String, updatedAt: Long) {
        q.updateConversationTitle(title, updatedAt, id)
    }

    /**
     * messageCount and updatedAt first, id last.
     */
    override suspend fun updateConversationCount(id: String, messageCount: Long, updatedAt: Long) {
        q.updateConversationCount(messageCount, updatedAt, id)
    }

    /**
     * private_mode is stored as a number; any non-zero value reads as true.
     */
    override suspend fun listConversations(): List<ConversationRecord> =
        q.listConversations().awaitAsList().map {
            ConversationRecord(
                id = it.id,
                title = it.title,
                createdAt = it.createdAt,
                updatedAt = it.updatedAt,
                messageCount = it.messageCount,
                businessId = it.businessId,
                workspaceId = it.workspaceId,
                privateMode = it.private_mode != 0L,
            )
        }

    // A missing conversation counts as not private.
    override suspend fun getConversationPrivateMode(id: String): Boolean =
        q.getConversationPrivateMode(id).awaitAsOneOrNull()?.let { it != 0L } ?: false

    /**
     * Stores 1 or 0 and bumps updatedAt.
     */
    override suspend fun setConversationPrivateMode(id: String, privateMode: Boolean, updatedAt: Long) {
        q.setConversationPrivateMode(if (privateMode) 1L else 0L, updatedAt, id)
    }


    // ── Conversations ────────────────────────────────────────────────────────

    override suspend fun deleteConversation(id: String) {
        // Dependent rows first, parent last.
        database.transaction {
            // Images, then embeddings, then messages, then the conversation; all inside one
            // transaction.
            q.deleteMessageImagesForConversation(id)
            q.deleteMessageEmbeddingsForConversation(id)
            q.deleteMessagesForConversation(id)
            q.deleteConversation(id)
        }
    }

    // ── Messages ────────────────────────────────────────────────────────────

    override suspend fun insertConversationMessage(
        id: String,
        conversationId: String,
        seq: Long,
        turnId: String,
        role: String,
        content: String,
        toolName: String?,
        toolCallsJson: String?,
        createdAt: Long,
    ) {
        // Writes the message as given, including its seq within the conversation.
        q.insertConversationMessage(
            id = id,
            conversationId = conversationId,
            seq = seq,
            turnId = turnId,
            role = role,
            content = content,
            toolName = toolName,
            toolCallsJson = toolCallsJson,
            createdAt = createdAt,
        )
    }

    /**
     * Messages of one conversation, mapped with toMessageRecord.
     */
    override suspend fun listConversationMessages(conversationId: String): List<ConversationMessageRecord> {
        return q.listConversationMessages(conversationId)
            .awaitAsList()
            .map { it.toMessageRecord() }
    }

    /** IDs of every persisted message in [conversationId]. */
    override suspend fun persistedMessageIds(conversationId: String): Set<String> =
        q.persistedMessageIds(conversationId).awaitAsList().toSet()

    /**
     * For a conversation holding seq 0 to 4 this returns 4; adding 1 gives 5, and gives 0 for an
     * empty one.
     */
    override suspend fun maxSeqForConversation(conversationId: String): Long {
        // MAX(seq) is NULL on an empty conversation; that is returned as -1.
        return q.maxSeqForConversation(conversationId).awaitAsOne().maxSeq ?: -1L
    }

    /**
     * Keeps the conversation row itself; images and embeddings go before messages in one
     * transaction.
     */
    override suspend fun clearConversationMessages(conversationId: String) {
        database.transaction {
            q.deleteMessageImagesForConversation(conversationId)
            q.deleteMessageEmbeddingsForConversation(conversationId)
            q.deleteMessagesForConversation(conversationId)
        }
    }

    /**
     * A null conversationId searches messages of every conversation.
     */
    override suspend fun searchConversationMessages(
        query: String,
        conversationId: String?,
        limit: Long,
    ): List<ConversationMessageRecord> {
        // Wraps the query for a substring match.
        val pattern = "%$query%"
        val rows = if (conversationId == null) {
            q.searchConversationMessages(pattern, limit).awaitAsList()
        } else {
            q.searchConversationMessagesInConversation(conversationId, pattern, limit).awaitAsList()
        }
        return rows.map { it.toMessageRecord() }
    }


    // ── Image attachments ───────────────────────────────────────────────────

    override suspend fun insertMessageImage(record: MessageImageRecord) {
        // Stores the image fields as given, filePath and base64 included.
        q.insertMessageImage(
            id = record.id,
            messageId = record.messageId,
            conversationId = record.conversationId,
            ordinal = record.ordinal,
            mediaType = record.mediaType,
            byteSize = record.byteSize,
            filePath = record.filePath,
            base64 = record.base64,
            createdAt = record.createdAt,
        )
    }


    /**
     * Maps every image row of the conversation to a record.
     */
    override suspend fun listMessageImagesForConversation(conversationId: String): List<MessageImageRecord> =
        q.listMessageImagesForConversation(conversationId).awaitAsList().map {
            MessageImageRecord(
                id = it.id, messageId = it.messageId, conversationId = it.conversationId,
                ordinal = it.ordinal, mediaType = it.mediaType, byteSize = it.byteSize,
                filePath = it.filePath, base64 = it.base64, createdAt = it.createdAt,
            )
        }

    /**
     * Rows without a filePath are dropped.
     */
    override suspend fun messageImagePathsForConversation(conversationId: String): List<String> =
        q.messageImagePathsForConversation(conversationId).awaitAsList()
            .mapNotNull { it.filePath }

    override suspend fun deleteMessageImagesForConversation(conversationId: String) {
        q.deleteMessageImagesForConversation(conversationId)
    }

    /**
     * Positional arguments in query order.
     */
    override suspend fun upsertMessageEmbedding(
        messageId: String, conversationId: String, businessId: String, model: String,
        dims: Long, vector: ByteArray, contentHash: String, updatedAt: Long,
    ) {
        q.upsertMessageEmbedding(
            messageId, conversationId, businessId, model, dims, vector, contentHash, updatedAt,
        )
    }

    /**
     * One hash row per stored message embedding.
     */
    override suspend fun messageEmbeddingHashes(conversationId: String): List<MessageEmbeddingHashRow> =
        q.messageEmbeddingHashes(conversationId).awaitAsList().map {
            MessageEmbeddingHashRow(it.messageId, it.contentHash, it.model)
        }

    /**
     * conversationId takes precedence over businessId; with both null the result is empty and no
     * query runs.
     */
    override suspend fun listMessageEmbeddings(
        conversationId: String?, businessId: String?,
    ): List<MessageEmbeddingRecord> {
        return when {
            conversationId != null -> q.listMessageEmbeddingsForConversation(conversationId).awaitAsList().map {
                MessageEmbeddingRecord(
                    messageId = it.messageId, model = it.model, dims = it.dims, vector = it.vector,
                    conversationId = it.conversationId, seq = it.seq, turnId = it.turnId,
                    role = it.role, content = it.content,
                )
            }
            businessId != null -> q.listMessageEmbeddingsForBusiness(businessId).awaitAsList().map {
                MessageEmbeddingRecord(
                    messageId = it.messageId, model = it.model, dims = it.dims, vector = it.vector,
                    conversationId = it.conversationId, seq = it.seq, turnId = it.turnId,
                    role = it.role, content = it.content,
                )
            }
            else -> emptyList()
        }
    }

    override suspend fun deleteMessageEmbeddingsForConversation(conversationId: String) {
        q.deleteMessageEmbeddingsForConversation(conversationId)
    }

    // Locks the job row, then inserts only if no job with this id exists yet; both steps
    // run in one transaction. Returns false when the job was already present.
    override suspend fun insertTrainingJob(job: TrainingJobRecord): Boolean =
        database.transactionWithResult {
            // The row lock comes before the existence check, so two inserts of the same id are
            // serialized.
            q.lockTrainingJob(job.id)
            // Returning false leaves the existing job untouched.
            if (q.selectTrainingJob(job.id).awaitAsOneOrNull() != null) return@transactionWithResult false
            q.insertTrainingJob(job.toRow())
            true
        }

    /**
     * Writes every column of the job by id, with no lock or existence check.
     */
    override suspend fun updateTrainingJob(job: TrainingJobRecord) {
        writeTrainingJob(job.toRow())
    }


    /**
     * Runs lock, read, mutate and write in one transaction. Returns null without calling mutate
     * when the job is missing, or when its row does not map to a record.
     */
    override suspend fun updateTrainingJobAtomically(
        id: String,
        mutate: (TrainingJobRecord) -> TrainingJobRecord,
    ): TrainingJobRecord? = database.transactionWithResult {
        // Take the row lock before reading so concurrent updates serialize
        q.lockTrainingJob(id)
        
        // The read happens after the lock.
        val row = q.selectTrainingJob(id).awaitAsOneOrNull()
        // toTrainingJobRecord can return null, and that case is treated like a missing job.
        val currentRecord = row?.toTrainingJobRecord()
        val updated = mutate(currentRecord ?: return@transactionWithResult null)
        // A changed id throws IllegalArgumentException and rolls back the transaction.
        require(updated.id == id) { "update must not change the job id (${id} -> ${updated.id})" }
        // The mutated record is written back over the same row.
        writeTrainingJob(updated.toRow())
        updated
    }

    override suspend fun selectTrainingJob(id: String): TrainingJobRecord? =
        q.selectTrainingJob(id).awaitAsOneOrNull()?.toTrainingJobRecord()

    /**
     * Null state or kind is passed as a null filter; enums go in as their wire strings, and limit
     * is at least 1.
     */
    override suspend fun selectTrainingJobs(
        state: JobState?,
        kind: JobKind?,
        limit: Long,
        beforeCreatedAt: Long?,
    ): List<TrainingJobRecord> = q.selectTrainingJobs(
        state?.wire,
        kind?.wire,
        beforeCreatedAt,
        limit.coerceAtLeast(1),
    ).awaitAsList().mapNotNull { it.toTrainingJobRecord() }

    /**
     * Null when no job with this key exists since sinceMillis.
     */
    override suspend fun selectTrainingJobByIdempotencyKey(
        key: String,
        sinceMillis: Long,
    ): TrainingJobRecord? = q.selectTrainingJobByIdempotencyKey(key, sinceMillis)
        .awaitAsOneOrNull()
        ?.toTrainingJobRecord()

    /**
     * Inserts without checking for an existing attempt.
     */
    override suspend fun insertTrainingAttempt(attempt: TrainingAttemptRecord) {
        q.insertTrainingAttempt(attempt.toRow())
    }

    /**
     * Updates by the row's jobId and attempt, which writeTrainingAttempt passes last.
     */
    override suspend fun updateTrainingAttempt(attempt: TrainingAttemptRecord) {
        writeTrainingAttempt(attempt.toRow())
    }

    /**
     * Update then insert-if-absent in one transaction. For a job with attempts 1 and 2, upserting
     * 2 updates that row, while upserting 3 finds no match and inserts it.
     */
    override suspend fun upsertTrainingAttempt(attempt: TrainingAttemptRecord) {
        val row = attempt.toRow()
        database.transaction {
            writeTrainingAttempt(row)
            val existing = q.selectTrainingAttempts(row.jobId).awaitAsList()
            if (existing.none { it.attempt == row.attempt }) {
                q.insertTrainingAttempt(row)
            }
        }
    }

    /**
     * Passes every job column by name, with id last.
     */
    private suspend fun writeTrainingJob(row: Training_jobs) {
        q.updateTrainingJob(
            kind = row.kind, state = row.state, phase = row.phase, name = row.name,
            specJson = row.specJson, specHash = row.specHash, specVersion = row.specVersion,
            resolvedHash = row.resolvedHash, host = row.host, backend = row.backend,
            runtimeProfile = row.runtimeProfile, runDir = row.runDir, attempt = row.attempt,
            stepsDone = row.stepsDone, stepsTotal = row.stepsTotal, lastLoss = row.lastLoss,
            lastEvalLoss = row.lastEvalLoss, baselineEvalLoss = row.baselineEvalLoss,
            etaSeconds = row.etaSeconds, lastSeq = row.lastSeq, checkpointPath = row.checkpointPath,
            resumeFidelity = row.resumeFidelity, stopReason = row.stopReason,
            parkedReason = row.parkedReason, failureCode = row.failureCode,
            failureMessage = row.failureMessage, failureHint = row.failureHint,
            failureRetryable = row.failureRetryable, outputModelIds = row.outputModelIds,
            parentJobId = row.parentJobId, parentModelId = row.parentModelId,
            submittedBy = row.submittedBy, idempotencyKey = row.idempotencyKey,
            priority = row.priority,
            createdAt = row.createdAt,
            startedAt = row.startedAt, updatedAt = row.updatedAt, finishedAt = row.finishedAt,
            purgedAt = row.purgedAt, id = row.id,
        )
    }


    // ── Training attempts ─────────────────────

    private suspend fun writeTrainingAttempt(row: Training_attempts) {
        // Positional order must match the query, with jobId and attempt last.
        q.updateTrainingAttempt(
            row.rootPid, row.rootStartedAt,
            row.workerPid, row.resumedFrom,
            row.resumeFidelity, row.ingestOffset,
            row.exitCode, row.exitSignal,
            row.endState, row.startedAt,
            row.endedAt, row.jobId, row.attempt,
        )
    }

    /**
     * Returns the attempts recorded for one job.
     */
    override suspend fun selectTrainingAttempts(jobId: String): List<TrainingAttemptRecord> =
        q.selectTrainingAttempts(jobId).awaitAsList().map { it.toTrainingAttemptRecord() }

    // All metric rows are written in a single transaction.
    override suspend fun insertTrainingMetrics(rows: List<TrainingMetricRow>) {
        // Returns without opening a transaction for an empty list.
        if (rows.isEmpty()) return
        database.transaction {
            // attempt is widened from Int to Long for the query.
            for (m in rows) q.insertTrainingMetric(
                jobId = m.jobId, attempt = m.attempt.toLong(), step = m.step,
                kind = m.kind, loss = m.loss, lr = m.lr, gradNorm = m.gradNorm,
                tokensSeen = m.tokensSeen, tokPerSec = m.tokPerSec,
                peakMemBytes = m.peakMemBytes, createdAt = m.createdAt,
            )
        }
    }

    /**
     * Returns metric rows for the job after afterStep; a null kind is passed to the query
     * unchanged.
     */
    override suspend fun selectTrainingMetrics(jobId: String, afterStep: Long, kind: String?): List<TrainingMetricRow> =
        q.selectTrainingMetrics(jobId, afterStep, kind).awaitAsList().map {
            TrainingMetricRow(
                id = it.id, jobId = it.jobId, attempt = it.attempt.toInt(),
                step = it.step, kind = it.kind, loss = it.loss, lr = it.lr,
                gradNorm = it.gradNorm, tokensSeen = it.tokensSeen,
                tokPerSec = it.tokPerSec, peakMemBytes = it.peakMemBytes,
                createdAt = it.createdAt,
            )
        }

    /**
     * Removes every metric row of the job.
     */
    override suspend fun deleteTrainingMetricsForJob(jobId: String) {
        q.deleteTrainingMetricsForJob(jobId)
    }

    /**
     * Writes the dataset through its row form.
     */
    override suspend fun upsertTrainingDataset(dataset: DatasetInfo) {
        q.upsertTrainingDataset(dataset.toRow())
    }

    /**
     * Null when no dataset has this id.
     */
    override suspend fun selectTrainingDataset(id: String): DatasetInfo? =
        q.selectTrainingDataset(id).awaitAsOneOrNull()?.toDatasetInfo()

    override suspend fun selectTrainingDatasets(): List<DatasetInfo> =
        q.selectTrainingDatasets().awaitAsList().map { it.toDatasetInfo() }

    /**
     * Passes 24 positional arguments that must follow the query's column order.
     */
    override suspend fun upsertLineage(row: LocalModelLineageRow) {
        q.upsertLineage(
            row.id, row.origin, row.kind, row.format,
            row.location, row.path, row.sha256,
            row.sizeBytes, row.arch, row.paramCount,
            row.quant, row.ctxLen, row.chatTemplateSha,
            row.baseRef, row.parentModelId, row.jobId,
            row.specHash, row.resolvedHash,
            row.datasetSha256, row.verification,
            row.status, row.displayName, row.createdAt,
            row.updatedAt,
        )
    }

    /**
     * updatedAt first, id last.
     */
    override suspend fun markLineageMissing(id: String, updatedAt: Long) {
        q.markLineageMissing(updatedAt, id)
    }

    /**
     * Maps every lineage row with toLineageRow.
     */
    override suspend fun selectLineage(): List<LocalModelLineageRow> =
        q.selectLineage().awaitAsList().map { it.toLineageRow() }


    /** The lineage row with [id], or null when there is none. */
    override suspend fun selectLineageById(id: String): LocalModelLineageRow? =
        q.selectLineageById(id).awaitAsOneOrNull()?.toLineageRow()

    /** The lineage rows whose parent is [parentModelId]. */
    override suspend fun selectLineageByParent(parentModelId: String): List<LocalModelLineageRow> =
        q.selectLineageByParent(parentModelId).awaitAsList()
            .map { it.toLineageRow() }

    /** The lineage rows recorded for [jobId]. */
    override suspend fun selectLineageByJob(jobId: String): List<LocalModelLineageRow> =
        q.selectLineageByJob(jobId).awaitAsList().map { it.toLineageRow() }

    // ── model_test_samples ────────────────
    /** Stores [sample] and returns the new row id. */
    override suspend fun insertTestSample(sample: ModelTestSample): Long =
        database.transactionWithResult(noEnclosing = false) {
            // With noEnclosing = false this joins a transaction already open on the caller's side.
            // The prompt is stored as JSON text encoded with trainingJson, and a null verdict
            // stays null.
            q.insertTestSample(
                sample.modelId,
                sample.compareModelId,
                sample.jobId,
                sample.source,
                trainingJson.encodeToString(PromptListSerializer, sample.prompt),
                sample.output,
                sample.verdict?.wire,
                sample.correction,
                sample.exportedTo,
                sample.createdAt,
            )
            // Read in the same transaction as the insert.
            lastInsertRowId()
        }

    /** The test samples stored for [modelId]. */
    override suspend fun selectTestSamples(modelId: String): List<ModelTestSample> =
        q.selectTestSamples(modelId).awaitAsList().map { it.toModelTestSample() }

    /** Flags [ids] as exported to [datasetId]. */
    override suspend fun markTestSamplesExported(ids: List<Long>, datasetId: String) {
        // Returns without a transaction for an empty list.
        if (ids.isEmpty()) return
        // One update per id, all in one transaction.
        database.transaction(noEnclosing = false) {
            ids.forEach { id ->
                q.markTestSampleExported(datasetId, id)
            }
        }
    }
}
