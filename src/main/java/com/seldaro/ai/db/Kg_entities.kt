/*
 * Immutable entity record with kind, name, optional summary and payload, two timestamps, origin,
 * and nullable remoteId and syncedAt.
 */
package com.seldaro.ai.db

data class Kg_entities(
    val id: Long,
    val kind: String,
    val name: String,
    val summary: String?,
    val payload: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val origin: String,
    val remoteId: String?,
    val syncedAt: Long?,
)
