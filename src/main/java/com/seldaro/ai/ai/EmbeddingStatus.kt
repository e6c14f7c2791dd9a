/*
 * Immutable snapshot of the chosen embedding provider, its availability and chunk counts.
 */
package com.seldaro.ai.ai

data class EmbeddingStatus(
    val providerId: String? = null,
    val available: Boolean = false,
    val embeddedChunks: Long = 0,
    val pendingChunks: Long = 0,
)
