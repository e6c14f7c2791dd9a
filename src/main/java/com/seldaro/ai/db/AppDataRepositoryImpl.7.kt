package com.seldaro.ai.db

import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileImport
import com.seldaro.ai.model.Symbol
import com.seldaro.ai.parser.FileMetrics
import com.seldaro.ai.parser.ParsedCallEdge
import com.seldaro.ai.parser.ParsedTypeRelation
import com.seldaro.ai.platform.Logger

/**
 * Turns one parsed file's batch, whose cross-references are list indexes, into linked database
 * rows.
 */
class AppDataRepositoryImpl(
    private val database: SeldaroDatabase
) : AppDataRepository {

    // Checks the index references in the batch, then writes the file, its symbols, chunks,
    // imports, type relations, call edges and metrics inside one transaction.
    override suspend fun insertFileWithMetadata(
        directoryId: Long,
        relativePath: String,
        fullPath: String,
        content: String,
        language: String,
        sizeBytes: Long?,
        modifiedDate: Long?,
        lastIndexed: Long?,
        contentHash: String,
        symbols: List<Symbol>,
        chunks: List<CodeChunk>,
        imports: List<FileImport>,
        typeRelations: List<ParsedTypeRelation>,
        callEdges: List<ParsedCallEdge>,
        metrics: FileMetrics?
    ): Long {
        // Each size is the exclusive upper bound for references into its list. For an empty list,
        // any non-null reference fails.
        val symbolBatchSize = symbols.size
        val chunkBatchSize = chunks.size

        // Pre-flight: every index reference must resolve inside this single batch.
        for ((i, c) in chunks.withIndex()) {
            c.parentChunkId?.toInt()?.let { ref ->
                require(ref in 0 until chunkBatchSize) {
                    "chunks[$i].parentChunkId=$ref references unknown chunk index (size=$chunkBatchSize)"
                }
            }
            c.symbolId?.toInt()?.let { ref ->
                require(ref in 0 until symbolBatchSize) {
                    "chunks[$i].symbolId=$ref references unknown symbol index (size=$symbolBatchSize)"
                }
            }
        }
        for ((i, s) in symbols.withIndex()) {
            s.parentSymbolId?.toInt()?.let { ref ->
                require(ref in 0 until symbolBatchSize) {
                    "symbols[$i].parentSymbolId=$ref references unknown symbol index (size=$symbolBatchSize)"
                }
            }
        }
        for ((i, t) in typeRelations.withIndex()) {
            require(t.childSymbolIndex in 0 until symbolBatchSize) {
                "typeRelations[$i].childSymbolIndex=${t.childSymbolIndex} references unknown symbol index (size=$symbolBatchSize)"
            }
        }
        for ((i, c) in callEdges.withIndex()) {
            require(c.callerSymbolIndex in 0 until symbolBatchSize) {
                "callEdges[$i].callerSymbolIndex=${c.callerSymbolIndex} references unknown symbol index (size=$symbolBatchSize)"
            }
        }

        return try {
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
                // Read the rowid right after each insert, on the transaction's connection, before
                // any other insert replaces it.
                val fileId = lastInsertRowId()

                // 2. Symbols, preserving the tree structure by parent ordering.
                val symbolIdsByIndex = mutableMapOf<Int, Long>()
                for ((i, s) in symbols.withIndex()) {
                    // A parent at a later index is not in the map yet, so that symbol is stored
                    // with a null parent instead of failing. Parents must come before their
                    // children in the list.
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
                    // Maps the list position to the database rowid, so index-based references in
                    // chunks, relations and edges can be turned into rowids.
                    symbolIdsByIndex[i] = lastInsertRowId()
                }

                // 3. Chunks, mapping chunk and symbol indexes to DB rowids;
                //    a parent chunk must precede its children.
                val chunkIdByIndex = mutableMapOf<Int, Long>()
                for ((i, c) in chunks.withIndex()) {
                    // Failing here inside the transaction rolls back the file and symbol rows
                    // already inserted.
                    val parentDbId = c.parentChunkId?.toInt()?.let { ref ->
                        chunkIdByIndex[ref] ?: error(
                            "chunks[$i].parentChunkId=$ref not yet inserted; parent must precede child"
                        )
                    }
                    val symbolDbId = c.symbolId?.toInt()?.let { ref ->
                        symbolIdsByIndex[ref] ?: error(
                            "chunks[$i].symbolId=$ref has no inserted symbol"
                        )
                    }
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
                    chunkIdByIndex[i] = lastInsertRowId()
                }

                // 4. Imports.
                for (fi in imports) {
                    q.insertImport(
                        fileId = fileId,
                        importedName = fi.importedName,
                        importedPath = fi.importedPath,
                        importKind = fi.kind
                    )
                }

                // 5. Type relations.
                for ((i, tr) in typeRelations.withIndex()) {
                    // After the pre-flight check every index in range has a rowid, so this error
                    // path is only a guard.
                    val childDbId = symbolIdsByIndex[tr.childSymbolIndex] ?: error(
                        "typeRelations[$i] references unknown symbol index ${tr.childSymbolIndex} after insert"
                    )
                    // Only the parent's name is stored; this insert never links a parent rowid.
                    q.insertTypeRelation(
                        childSymbolId = childDbId,
                        parentName = tr.parentName,
                        parentSymbolId = null,
                        relation = tr.kind
                    )
                }

                // 6. Call edges.
                for ((i, ce) in callEdges.withIndex()) {
                    val callerDbId = symbolIdsByIndex[ce.callerSymbolIndex] ?: error(
                        "callEdges[$i] references unknown symbol index ${ce.callerSymbolIndex} after insert"
                    )
                    // Only the callee's name is stored; calleeSymbolId is always null here.
                    q.insertCallEdge(
                        callerSymbolId = callerDbId,
                        callerFileId = fileId,
                        calleeName = ce.calleeName,
                        calleeSymbolId = null,
                        lineNumber = ce.lineNumber
                    )
                }

                // 7. File metrics (single row per file).
                if (metrics != null) {
                    // Insert-or-replace keeps one metrics row per fileId. Null metrics leave
                    // metrics untouched.
                    q.insertOrReplaceFileMetrics(
                        fileId = fileId,
                        totalLines = metrics.totalLines,
                        codeLines = metrics.codeLines,
                        commentLines = metrics.commentLines,
                        blankLines = metrics.blankLines,
                        cyclomaticComplexity = metrics.cyclomaticComplexity,
                        maxFunctionComplexity = metrics.maxFunctionComplexity.toLong(),
                        functionCount = metrics.functionCount.toLong(),
                        classCount = metrics.classCount.toLong(),
                        avgFunctionLength = metrics.avgFunctionLength
                    )
                }

                fileId
            }
        } catch (e: Exception) {
            // Logs with the path for context and rethrows, so callers still see the failure after
            // the rollback.
            Logger.e(TAG, "insertFileWithMetadata failed for fullPath=$fullPath", e)
            throw e
        }
    }

    companion object {
        private const val TAG = "AppDataRepository"
    }
}
