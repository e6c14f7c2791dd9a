package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull

/**
 * Maps query rows onto model types. SQLite integer columns arrive as Long and are narrowed with
 * toInt, so values above Int.MAX_VALUE would wrap.
 */
class AppDataRepositoryImpl(private val database: SeldaroDatabase) : AppDataRepository {

    override suspend fun getCallersForSymbolName(name: String): List<com.seldaro.ai.model.CallGraphEntry> =
        q.getCallersForSymbolName(name).awaitAsList().map {
            com.seldaro.ai.model.CallGraphEntry(
                it.callerName, it.callerKind, it.fullPath, it.relativePath, it.callLine.toInt(), it.callerSignature,
            )
        }

    /**
     * Unlike the lookup by name, this result never carries a caller signature, so consumers must
     * accept null there.
     */
    override suspend fun getCallersForSymbolId(symbolId: Long): List<com.seldaro.ai.model.CallGraphEntry> =
        q.getCallersForSymbolId(symbolId).awaitAsList().map {
            com.seldaro.ai.model.CallGraphEntry(
                it.callerName, it.callerKind, it.fullPath, it.relativePath, it.callLine.toInt(), null,
            )
        }

    override suspend fun resolveCallEdges(directoryId: Long) = Unit

    override suspend fun unresolvedCallEdges(directoryId: Long, limit: Long): List<UnresolvedCallEdge> =
        q.unresolvedCallEdgesForDirectory(directoryId, limit).awaitAsList().map {
            UnresolvedCallEdge(it.id, it.callerFileId, it.calleeName)
        }

    override suspend fun unresolvedTypeRelations(directoryId: Long, limit: Long): List<UnresolvedTypeRelation> =
        q.unresolvedTypeRelationsForDirectory(directoryId, limit).awaitAsList().map {
            UnresolvedTypeRelation(it.id, it.childFileId, it.parentName)
        }

    override suspend fun applyCallEdgeResolutions(resolved: Map<Long, Long>) {
        // An empty map returns before any transaction is opened.
        if (resolved.isEmpty()) return
        // Running every update in one transaction means a failure part way rolls all of them back
        // instead of leaving a partial set.
        database.transaction { callEdgeResolutionsTransaction(resolved) }
    }

    override suspend fun applyTypeRelationResolutions(resolved: Map<Long, Long>) {
        // Same empty-map shortcut and single transaction as for call edges.
        if (resolved.isEmpty()) return
        database.transaction { typeRelationResolutionsTransaction(resolved) }
    }

    /**
     * Replaces any metrics row already stored for this file instead of adding a second one.
     */
    override suspend fun insertOrReplaceFileMetrics(fileId: Long, metrics: com.seldaro.ai.parser.FileMetrics) {
        q.insertOrReplaceFileMetrics(
            fileId,
            metrics.totalLines.toLong(), metrics.codeLines.toLong(), metrics.commentLines.toLong(),
            metrics.blankLines.toLong(),
            metrics.cyclomaticComplexity.toLong(), metrics.maxFunctionComplexity, metrics.functionCount,
            metrics.classCount, metrics.avgFunctionLength,
        )
    }

    override suspend fun deleteFileMetrics(fileId: Long) { q.deleteFileMetrics(fileId) }

    override suspend fun getFileMetricsByPath(fullPath: String): com.seldaro.ai.model.FileMetricsResult? =
        q.getFileMetrics(fullPath).awaitAsOneOrNull()?.let {
            com.seldaro.ai.model.FileMetricsResult(
                fullPath = it.fullPath, relativePath = it.relativePath, language = it.language,
                totalLines = it.totalLines.toInt(), codeLines = it.codeLines.toInt(),
                commentLines = it.commentLines.toInt(), blankLines = it.blankLines.toInt(),
                cyclomaticComplexity = it.cyclomaticComplexity.toInt(),
                maxFunctionComplexity = it.maxFunctionComplexity.toInt(),
                functionCount = it.functionCount.toInt(), classCount = it.classCount.toInt(),
                avgFunctionLength = it.avgFunctionLength,
            )
        }

    override suspend fun getFilesAboveComplexity(threshold: Long, limit: Long): List<com.seldaro.ai.model.FileMetricsResult> =
        q.getFilesAboveComplexity(threshold, limit).awaitAsList().map {
            // Same mapping as in getFileMetricsByPath, so a field added to one must be added to
            // both.
            com.seldaro.ai.model.FileMetricsResult(
                fullPath = it.fullPath, relativePath = it.relativePath, language = it.language,
                totalLines = it.totalLines.toInt(), codeLines = it.codeLines.toInt(),
                commentLines = it.commentLines.toInt(), blankLines = it.blankLines.toInt(),
                cyclomaticComplexity = it.cyclomaticComplexity.toInt(),
                maxFunctionComplexity = it.maxFunctionComplexity.toInt(),
                functionCount = it.functionCount.toInt(), classCount = it.classCount.toInt(),
                avgFunctionLength = it.avgFunctionLength,
            )
        }
}
