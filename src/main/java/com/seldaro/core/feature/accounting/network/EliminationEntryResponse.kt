/*
 * Models a response with status, message and event text plus at most one elimination entry.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.EliminationEntry
import kotlinx.serialization.Serializable

/**
 * Decoding requires status, message and event, while a missing payload becomes null.
 */
@Serializable
data class EliminationEntryResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: EliminationEntry? = null
)
