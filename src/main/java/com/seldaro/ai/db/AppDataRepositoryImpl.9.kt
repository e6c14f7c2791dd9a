package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import com.seldaro.ai.model.CallGraphEntry
import com.seldaro.ai.model.CrossReferenceResult
import com.seldaro.ai.model.TypeChildResult
import com.seldaro.ai.model.TypeRelationResult

// This file shows part of the AppDataRepositoryImpl class. This part holds the repository
// methods that read and write symbol references, type relations and call edges through the
// database queries.
// Members used here, declared in other parts of the class:
//   val q: SeldaroAIQueries
//   private suspend fun TransactionCallbacks.lastInsertRowId(): Long
class AppDataRepositoryImpl(
    private val database: SeldaroDatabase
) : AppDataRepository {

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
     * awaitAsOne throws if the query yields no row, so the count query must always return exactly
     * one.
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
        // The insert and the row-id read share one transaction, so lastInsertRowId() returns this
        // insert's id and not one from another write on the connection.
        q.insertTypeRelation(childSymbolId, parentName, parentSymbolId, kind)
        lastInsertRowId()
    }

    override suspend fun deleteTypeRelationsForFile(fileId: Long) {
        q.deleteTypeRelationsForFile(fileId)
    }

    /**
     * A missing line number stays null rather than being defaulted, so callers must handle symbols
     * without a line.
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
     * Only parent name and relation kind come from the query; the parent's kind, line, signature
     * and file are always null.
     */
    override suspend fun getParentsOfType(symbolName: String): List<TypeRelationResult> =
        q.getParentsOfType(symbolName).awaitAsList().map { row ->
            TypeRelationResult(
                parentName  = row.parentName,
                relationKind = row.relationKind,
                parentKind  = null,
                parentLine  = null,
                parentSig   = null,
                parentFile  = null
            )
        }

    override suspend fun resolveTypeRelations(directoryId: Long) {
        // No-op at repository level.
    }

    // ── Call graph edges ───────────────────────────────────────────────────────

    override suspend fun insertCallEdge(
        callerSymbolId: Long,
        callerFileId: Long,
        calleeName: String,
        calleeSymbolId: Long?,
        lineNumber: Long
    ): Long = database.transactionWithResult {
        // The insert and the row-id read share one transaction, so the returned id belongs to this
        // edge and not to a concurrent insert.
        q.insertCallEdge(callerSymbolId, callerFileId, calleeName, calleeSymbolId, lineNumber)
        lastInsertRowId()
    }

    override suspend fun deleteCallEdgesForFile(fileId: Long) {
        q.deleteCallEdgesForFile(fileId)
    }

    /**
     * Only the callee name, caller file and line come from the row; calleeKind and calleeFile are
     * always null here.
     */
    override suspend fun getCalleesForSymbol(symbolId: Long): List<CallGraphEntry> =
        q.getCalleesForSymbol(symbolId).awaitAsList().map { row ->
            CallGraphEntry(
                calleeName  = row.calleeName,
                calleeKind  = null,
                callerName  = row.callerFile,
                callerFile  = row.callerFile,
                lineNumber  = row.lineNumber.toInt(),
                calleeFile  = null
            )
        }

}
