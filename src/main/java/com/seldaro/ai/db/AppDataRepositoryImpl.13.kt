package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull

import com.seldaro.ai.knowledge.KnowledgeSyncSignals
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileListResult

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

class AppDataRepositoryImpl(private val database: SeldaroDatabase) : AppDataRepository {

    /**
     * A null size stays null.
     */
    private fun ListFilesWithLanguage.toFileListResult() = FileListResult(
        fullPath = fullPath,
        relativePath = relativePath,
        language = language,
        sizeBytes = sizeBytes?.toInt(),
        symbolCount = symbolCount.toInt(),
    )

    override suspend fun getSymbolContext(
        name: String,
        maxCallers: Int,
        maxCallees: Int,
        maxTests: Int,
    ): SymbolContext {
        // Each cap is clamped to 0..1000, and 0 skips that query. For example, maxCallers = 5000
        // gives at most 1000 callers, and -3 gives none.
        val callers = maxCallers.coerceIn(0, 1000).toLong()
        val callees = maxCallees.coerceIn(0, 1000).toLong()
        val tests = maxTests.coerceIn(0, 1000).toLong()

        // An unknown name leaves chunk and filePath null, but callers, callees and tests are still
        // looked up by that name.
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

        return SymbolContext(
            symbolChunk = chunk,
            filePath = filePath,
            callers = callersList,
            callees = calleesList,
            tests = testsList,
        )
    }

    @OptIn(ExperimentalTime::class)
    private fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()

    override suspend fun upsertEntity(kind: String, name: String, summary: String, payload: String): Long {
        // Kind plus name identify an entity. A repeat call updates the summary and payload in
        // place, keeps the same id, and leaves createdAt untouched.
        val id = database.transactionWithResult<Long> {
            val existing = q.kgFindEntityByKindAndName(kind, name).awaitAsOneOrNull()
            val now = nowMillis()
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
                // This is read inside the same transaction as the insert, so it names the row just
                // written.
                lastInsertRowId()
            }
        }
        // This fires only after the transaction returns. A throwing transaction skips the signal,
        // so listeners hear only of finished writes.
        KnowledgeSyncSignals.notifyKgWrite(kind)
        return id
    }

    override suspend fun listEntities(kind: String?, limit: Int): List<KgEntity> {
        // Clamped to 1..1000, so a limit of 0 or below still asks for one entity.
        val safeLimit = limit.coerceIn(1, 1000).toLong()
        return if (kind != null) {
            q.kgListEntitiesByKind(kind, safeLimit).awaitAsList().map { it.toKgEntity() }
        } else {
            q.kgListAllEntities(safeLimit).awaitAsList().map { it.toKgEntity() }
        }
    }

}
