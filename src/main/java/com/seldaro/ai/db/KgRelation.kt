/*
 * Immutable record linking fromId to toId by a relation string, with optional payload and creation
 * time.
 */
package com.seldaro.ai.db

data class KgRelation(
    val id: Long,
    val fromId: Long,
    val toId: Long,
    val relation: String,
    val payload: String?,
    val createdAt: Long,
)
