package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileListResult

class AppDataRepositoryImpl(private val database: SeldaroDatabase) : AppDataRepository {

    // --- Chunks ---

    override suspend fun insertChunk(fileId: Long, symbolId: Long?, kind: String, name: String?, startLine: Long, endLine: Long, content: String, parentChunkId: Long?): Long =
        database.transactionWithResult {
            q.insertChunk(fileId, symbolId, kind, name, startLine, endLine, content, parentChunkId)
            // The id is read inside the same transaction as the insert, so it belongs to this
            // chunk row and not to an insert made by another caller in between.
            lastInsertRowId()
        }

    override suspend fun deleteChunksForFile(fileId: Long) {
        q.deleteChunksForFile(fileId)
    }

    override suspend fun totalChunkCount(): Long = q.totalChunkCount().awaitAsOne()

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

    override suspend fun listFilesWithChunks(directoryId: Long?, limit: Long, offset: Long): List<FileListResult> {
        // A null directoryId lists files from every directory. A non-null one restricts the list
        // to that directory, using the same limit and offset paging.
        return if (directoryId == null) {
            q.listFilesWithChunks(limit, offset).awaitAsList().map {
                FileListResult(
                    filePath = it.fullPath,
                    relativePath = it.relativePath,
                    language = it.language,
                    sizeBytes = it.sizeBytes?.toInt(),
                    chunkCount = it.chunkCount.toInt()
                )
            }
        } else {
            q.listFilesWithChunksForDirectory(directoryId, limit, offset).awaitAsList().map {
                FileListResult(
                    filePath = it.fullPath,
                    relativePath = it.relativePath,
                    language = it.language,
                    sizeBytes = it.sizeBytes?.toInt(),
                    chunkCount = it.chunkCount.toInt()
                )
            }
        }
    }

    override suspend fun getChunkBySymbolName(name: String): List<CodeChunk> =
        q.getChunkBySymbolName(name).awaitAsList().map { it.toModel() }

    override suspend fun getChunkBySymbolNameAndFile(name: String, fullPath: String): List<CodeChunk> =
        q.getChunkBySymbolNameAndFile(name, fullPath).awaitAsList().map { it.toModel() }

    // --- Imports ---

    override suspend fun insertImport(fileId: Long, importedName: String, importedPath: String?, kind: String): Long =
        database.transactionWithResult {
            q.insertImport(fileId, importedName, importedPath, kind)
            // The id is read in the insert's own transaction, for the same reason as in
            // insertChunk.
            lastInsertRowId()
        }

}
