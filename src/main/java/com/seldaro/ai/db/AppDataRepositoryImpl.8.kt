package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import com.seldaro.ai.model.CrossReferenceResult
import com.seldaro.ai.platform.Logger

class AppDataRepositoryImpl(private val database: SeldaroDatabase) : AppDataRepository {

    override suspend fun insertCrossReference(symbolId: Long, referencingFileId: Long, lineNumber: Long, context: String): Long {
        // The insert and lastInsertRowId run in one transaction, so the returned id is the row
        // this call inserted.
        return database.transactionWithResult {
            q.insertCrossReference(symbolId, referencingFileId, lineNumber, context)
            lastInsertRowId()
        }
    }

    override suspend fun deleteCrossReferencesForFile(referencingFileId: Long) {
        q.deleteCrossReferencesForFile(referencingFileId)
    }

    override suspend fun replaceCrossReferencesForFile(referencingFileId: Long, references: List<CrossReferenceInsert>) {
        // Keep only the first reference for each (symbol, line) pair.
        val uniqueRefs = references.distinctBy { it.symbolId to it.lineNumber }
        // Delete and inserts run in one transaction, so readers never see the file with its
        // references half replaced. A failed insert rolls back the delete too.
        database.transaction {
            q.deleteCrossReferencesForFile(referencingFileId)
            uniqueRefs.forEach { q.insertCrossReference(it.symbolId, referencingFileId, it.lineNumber, it.context) }
        }
    }

    override suspend fun findReferencesForSymbolName(name: String): List<CrossReferenceResult> {
        return q.findReferencesForSymbolName(name).awaitAsList().map { 
            // Stored Long line numbers are narrowed to Int for the result.
            CrossReferenceResult(it.symbolName, it.symbolKind, it.fullPath, it.relativePath, it.lineNumber.toInt(), it.context)
        }
    }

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
                q.deleteFileById(fileId)
            }
        } catch (e: Exception) {
            // The transaction has already rolled back, so nothing was removed. The exception is
            // rethrown so callers still see the failure.
            Logger.e("AppDataRepository", "deleteFileWithMetadata FK violation for fileId=$fileId", e)
            throw e
        }
    }
}
