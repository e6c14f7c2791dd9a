/*
 * Pairs a non-null String id with a transcriptPath that may be null.
 */
package com.seldaro.ai.db

data class ListAgentRunIdsBeyond(
    val id: String,
    val transcriptPath: String?,
)
