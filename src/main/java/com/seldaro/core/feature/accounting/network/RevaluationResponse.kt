/*
 * Serializable response envelope with status, message and event strings; payload holds the
 * revaluation result and defaults to null when the input omits it.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.RevaluationResult
import kotlinx.serialization.Serializable

@Serializable
data class RevaluationResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: RevaluationResult? = null
)
