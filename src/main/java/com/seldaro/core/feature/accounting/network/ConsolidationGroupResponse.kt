package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.ConsolidationGroup
import kotlinx.serialization.Serializable

/** Wrapper for a single consolidation group response. */
@Serializable
data class ConsolidationGroupResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: ConsolidationGroup? = null
)
