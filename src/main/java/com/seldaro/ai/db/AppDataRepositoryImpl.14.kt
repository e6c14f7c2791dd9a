package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull

class AppDataRepositoryImpl(
    private val database: SeldaroDatabase,
) : AppDataRepository {

    override suspend fun addRelation(fromId: Long, toId: Long, relation: String, payload: String) {
        val now = nowMillis()
        q.kgInsertRelation(fromId, toId, relation, payload, now)
    }
    override suspend fun relatedTo(entityId: Long): List<KgRelation> =
        q.kgRelationsForEntity(entityId, entityId).awaitAsList().map {
            KgRelation(it.id, it.fromId, it.toId, it.relation, it.payload, it.createdAt)
        }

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

    override suspend fun findEntity(kind: String, name: String): KgEntity? =
        q.kgFindEntityByKindAndName(kind, name).awaitAsOneOrNull()?.toKgEntity()

    override suspend fun listSyncableEntities(): List<KgEntity> =
        q.listSyncableKgEntities().awaitAsList().map { it.toKgEntity() }

    override suspend fun updateTeamEntity(
        id: Long,
        summary: String,
        payload: String,
        updatedAt: Long,
        origin: String,
        remoteId: String?,
        syncedAt: Long,
    ) {
        // Arguments follow the query's parameter order, with id last. Several are Strings, so a
        // swap still compiles but writes the wrong columns.
        q.kgUpdateTeamEntity(summary, payload, updatedAt, origin, remoteId, syncedAt, id)
    }

    override suspend fun insertTeamEntity(
        kind: String,
        name: String,
        summary: String,
        payload: String,
        createdAt: Long,
        updatedAt: Long,
        remoteId: String?,
        syncedAt: Long,
    ): Long = database.transactionWithResult {
        // Insert and the row-id read share one transaction, so the id returned is this insert's
        // and not one made in between. Origin is always "team" here.
        q.kgInsertTeamEntity(kind, name, summary, payload, createdAt, updatedAt, "team", remoteId, syncedAt)
        lastInsertRowId()
    }

    override suspend fun markEntitySynced(id: Long, remoteId: String, syncedAt: Long) {
        // As above, id is the last argument.
        q.kgMarkEntitySynced(remoteId, syncedAt, id)
    }

    override suspend fun deleteTeamEntity(id: Long) {
        q.kgDeleteTeamEntity(id)
    }

    override suspend fun searchEntities(query: String, limit: Int): List<KgEntity> {
        // SQLDelight's LIMIT is typed as kotlin.Long; clamp to a safe range.
        val safeLimit = limit.toLong().coerceIn(1L, 500L)
        // For example, a limit of 0 or -5 returns at most 1 row, and 10,000 becomes 500.
        return q.kgSearchEntities(query, safeLimit).awaitAsList().map { it.toKgEntity() }
    }

}
