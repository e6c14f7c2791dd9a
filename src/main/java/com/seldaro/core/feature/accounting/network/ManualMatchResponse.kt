package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.MatchResult
import kotlinx.serialization.Serializable

/**
 * Manual reconcile match response payload.
 */
@Serializable
data class ManualMatchResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: MatchResult? = null
)
