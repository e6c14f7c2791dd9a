/*
 * Models a response with status, message and event text plus a list of elimination entries.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.EliminationEntry
import kotlinx.serialization.Serializable

/**
 * Decoding requires status, message and event, while a missing payload becomes an empty list.
 */
@Serializable
data class EliminationEntryListResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: List<EliminationEntry> = emptyList()
)
