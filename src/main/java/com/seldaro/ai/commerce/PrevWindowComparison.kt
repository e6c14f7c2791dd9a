/*
 * Serializable value holding an executed-actions delta, which decodes as zero when the field is
 * absent.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

@Serializable
data class PrevWindowComparison(
    val actionsExecutedDelta: Long = 0L,
)
