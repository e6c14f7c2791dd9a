/*
 * Holds a server cursor and last push and pull times for one businessId, each of them nullable.
 */
package com.seldaro.ai.db

data class KnowledgeSyncStateRow(
    val businessId: String,
    val serverCursor: String?,
    val lastPushAt: Long?,
    val lastPullAt: Long?,
)
