/*
 * Holds the same six fields as KgRelation, and data class equality compares all of them.
 */
package com.seldaro.ai.db

data class Kg_relations(
    val id: Long,
    val fromId: Long,
    val toId: Long,
    val relation: String,
    val payload: String?,
    val createdAt: Long,
)
