package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import com.seldaro.ai.model.Symbol

// This file holds part of the AppDataRepositoryImpl class: the file hash and metadata lookups,
// file and symbol inserts and deletes, and the symbol counts and listings. The rest of the class
// is in other files. Members used here that are declared elsewhere in the class:
//   val q: SeldaroAIQueries
//   private suspend fun TransactionCallbacks.lastInsertRowId(): Long
//   private fun Symbols.toModel(): Symbol
class AppDataRepositoryImpl(
    private val database: SeldaroDatabase,
) : AppDataRepository {

    /**
     * Keyed by full path; if two rows share a path, associate keeps the later row's hash. A
     * directory with no files gives an empty map.
     */
    override suspend fun existingFileHashes(directoryId: Long): Map<String, String> =
        q.existingFileHashes(directoryId).awaitAsList().associate { it.fullPath to it.contentHash }

    /**
     * Same keying as existingFileHashes, with size and modified date per path instead of the hash.
     */
    override suspend fun existingFileMeta(directoryId: Long): Map<String, FileStatMeta> =
        q.existingFileMeta(directoryId).awaitAsList()
            .associate { it.fullPath to FileStatMeta(it.sizeBytes, it.modifiedDate) }

    override suspend fun insertFile(
        directoryId: Long, relativePath: String, fullPath: String,
        content: String, language: String, sizeBytes: Long?,
        modifiedDate: Long?, lastIndexed: Long?, contentHash: String,
    ): Long = database.transactionWithResult {
        q.insertFile(
            directoryId = directoryId, relativePath = relativePath, fullPath = fullPath,
            content = content, language = language, sizeBytes = sizeBytes,
            modifiedDate = modifiedDate, lastIndexed = lastIndexed, contentHash = contentHash,
        )
        // Reading the row id inside the same transaction as the insert keeps any other write from
        // landing in between, so the returned id belongs to this file's row.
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

    override suspend fun insertSymbol(
        fileId: Long, name: String, kind: String, lineNumber: Long?,
        signature: String, endLine: Long?, parentSymbolId: Long?,
    ): Long = database.transactionWithResult {
        q.insertSymbol(
            fileId = fileId, name = name, kind = kind, lineNumber = lineNumber,
            signature = signature, endLine = endLine, parentSymbolId = parentSymbolId,
        )
        // Read inside the transaction for the same reason as in insertFile.
        lastInsertRowId()
    }

    override suspend fun deleteSymbolsForFile(fileId: Long) {
        q.deleteSymbolsForFile(fileId)
    }

    override suspend fun totalSymbolCount(): Long =
        q.totalSymbolCount().awaitAsOne()

    override suspend fun symbolCountForDirectory(directoryId: Long): Long =
        q.symbolCountForDirectory(directoryId).awaitAsOne()

    override suspend fun symbolsForFile(fileId: Long): List<Symbol> =
        q.symbolsForFile(fileId).awaitAsList().map { it.toModel() }

}
