package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileImport
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.model.IndexedFile
import com.seldaro.ai.model.Symbol
import kotlin.time.Instant

/**
 * Browse methods flatten each row into a map of strings, and limit and offset go unchanged to the
 * query. Each count method gives the total row count for the browse method of the same name, so
 * callers can page through results.
 */
class AppDataRepositoryImpl : AppDataRepository {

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
     * awaitAsOne requires the query to return exactly one row.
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

    override suspend fun countFileDependencies(): Long = q.countFileDependencies().awaitAsOne()

    /**
     * A null context becomes "", so a caller cannot tell an absent context from an empty one. The
     * same holds for importedPath, kind and language elsewhere.
     */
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

    override suspend fun countCallEdges(): Long = q.countCallEdges().awaitAsOne()

    /**
     * Keys here differ from the column names: cyclomaticComplexity becomes "complexity",
     * functionCount becomes "functions" and classCount becomes "classes". There is also no "id"
     * key, so callers must use these names.
     */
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
     * Timestamps are held as epoch milliseconds, so a stored 1000 maps to one second after the
     * epoch. A null column stays null rather than becoming the epoch.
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
     * lineNumber and endLine may be null, and they stay null rather than defaulting to zero.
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
     * Unlike Symbols, startLine and endLine are non-null here, so every chunk carries a line
     * range.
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

    private fun Imports.toModel(): FileImport = FileImport(
        id = id,
        fileId = fileId,
        importedName = importedName,
        importedPath = importedPath,
        kind = kind,
    )

    /**
     * Each list query yields its own row type, so these three mappers repeat the same field
     * mapping. Keep them in step so results look alike whichever query produced them.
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
}
