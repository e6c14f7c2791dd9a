/*
 * Serializable statistics record whose tokenizer, p50, p95 and max may be null, and whose
 * histogram defaults to empty.
 */
package com.seldaro.ai.training

import kotlinx.serialization.Serializable

@Serializable
data class DatasetTokenStats(
    val tokenizer: String? = null,
    val p50: Long? = null,
    val p95: Long? = null,
    val max: Long? = null,
    val histogram: List<List<Long>> = emptyList(),
)
