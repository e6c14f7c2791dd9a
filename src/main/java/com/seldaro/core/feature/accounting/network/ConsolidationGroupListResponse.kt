package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.ConsolidationGroup
import kotlinx.serialization.Serializable

/** Wrapper for list of consolidation groups. */
@Serializable
data class ConsolidationGroupListResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: List<ConsolidationGroup> = emptyList()
)
